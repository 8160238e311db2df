package dk.evtelor.ssp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 36 to 44: identities from the Mojang stand-in, scrambling, saved disguises, reveal. */
class IdentityJobsTest extends HostTest {

    private SSP ssp() {
        return (SSP) host.server().getPluginManager().getPlugin("SSP");
    }

    /** Lets the server run (the buffer fills on worker threads) until the condition holds. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            host.tick(1);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /** The account whose skin the player wears, from the profile's signed textures. */
    private static String skinOf(Player player) {
        for (Property p : player.getProfile().getProperties().get("textures")) {
            String json = new String(Base64.getDecoder().decode(p.value()), StandardCharsets.UTF_8);
            return json.replaceAll(".*\"profileName\":\"([^\"]+)\".*", "$1");
        }
        return null;
    }

    @BeforeEach
    void players() throws Exception {
        run("join Alice op", "join Bob");
        until(() -> ssp().identity().hasIdentities());
    }

    @Test
    void bufferFillsAndAFailedLookupShowsItsReason() throws Exception {
        assertTrue(run("/ssp status").stream().anyMatch(l -> l.matches("console: Identities: [1-9]\\d* ready.*")));
        Path config = root.toPath().resolve("plugins/SSP/config.yml");
        Files.writeString(config, Files.readString(config).replace("name-pool: []", "name-pool: [NoSuchAccount]"));
        run("/ssp reload");
        until(() -> host.server().lines().contains(
                "[SSP] WARNING Identity lookup failed: could not resolve 'NoSuchAccount' - no such account"));
        List<String> status = run("/ssp status");
        assertTrue(status.stream().anyMatch(l -> l.startsWith("console: Identities: ") && l.endsWith(
                " ready, 1 pending - last error: could not resolve 'NoSuchAccount' - no such account")), status.toString());
    }

    @Test
    void scrambleSwapsNameSkinOrBothAndSkipsBypassedPlayers() throws Exception {
        Player bob = player("Bob");
        run("/ssp random player both Bob");
        String fake = bob.getName();
        assertNotEquals("Bob", fake);
        assertEquals(List.of(fake, fake, fake), List.of(bob.getDisplayName(), bob.getPlayerListName(), skinOf(bob)));
        assertEquals(fake, ssp().store().getSavedDisguise(bob.getUniqueId()).name());
        assertTrue(run("chat Bob hi").contains("Alice: <" + fake + "> hi"));

        run("/ssp random player disable Bob", "/ssp random player skin Bob");
        assertEquals("Bob", bob.getName());
        assertNotEquals("Bob", skinOf(bob));
        run("/ssp random player disable Bob", "/ssp random player name Bob");
        assertNotEquals("Bob", bob.getName());
        assertEquals("Bob", skinOf(bob));

        run("join Carol", "/ssp random player bypass Carol");
        assertTrue(run("/ssp random player both Carol").contains("console: [SSP] Carol has bypass and cannot be scrambled. "
                + "Clear it with /ssp random player bypass Carol"));
    }

    @Test
    void selectWearsANamedAccount() throws Exception {
        run("/ssp random player select both Notch Bob");
        until(() -> "Notch".equals(player("Bob").getName()));
        assertEquals("Notch", skinOf(player("Bob")));
        run("/ssp random player select both NoSuchAccount Bob");
        until(() -> host.server().lines().contains("console: [SSP] No account named NoSuchAccount, or the lookup failed."));
        assertEquals(List.of("console: [SSP] Usage from console: /ssp random player select <mode> <username> <@user>"),
                run("/ssp random player select both Notch"));
    }

    @Test
    void disableRestoresTheRealIdentityAndClearsTheSavedOne() throws Exception {
        Player bob = player("Bob");
        run("/ssp random player both Bob");
        String fake = bob.getName();
        assertTrue(run("/ssp random player disable Bob").contains("console: [SSP] " + fake
                + " is back to their true identity (Bob)."));
        assertEquals(List.of("Bob", "Bob", "Bob"), List.of(bob.getName(), bob.getDisplayName(), skinOf(bob)));
        assertNull(ssp().store().getSavedDisguise(bob.getUniqueId()));
    }

    @Test
    void bypassTogglesImmunityAndRevertsTheDisguise() throws Exception {
        run("/ssp random player both Bob");
        String fake = player("Bob").getName();
        assertTrue(run("/ssp random player bypass Bob").contains("console: [SSP] " + fake
                + " is now permanently immune to the scrambler."));
        assertEquals("Bob", player("Bob").getName());
        assertTrue(run("/ssp random player bypass Bob").contains("console: [SSP] Bob is no longer immune to the scrambler."));
    }

    @Test
    void savedDisguiseIsWornFromLoginOn() throws Exception {
        run("/ssp random player name Bob");
        String fake = player("Bob").getName();
        assertTrue(run("/ssp random player save Bob").contains("console: [SSP] Locked " + fake
                + "'s identity as " + fake + ". It now survives restarts."));
        restart();
        run("join Alice op");
        List<String> join = run("join Bob");
        assertTrue(join.contains("[SSP] Disguised Bob as " + fake + " (saved disguise)."));
        assertTrue(join.contains("Alice: " + fake + " joined the game"), join.toString());
        assertFalse(join.stream().anyMatch(l -> l.startsWith("Alice:") && l.contains("Bob")), join.toString());
    }

    @Test
    void globalScrambleCoversEveryoneAndNewJoinsUntilDisabled() throws Exception {
        run("join Carol", "/ssp random player bypass Carol", "/ssp random enable name", "join Dave");
        List<String> names = new ArrayList<>();
        host.server().getOnlinePlayers().forEach(p -> names.add(p.getName()));
        assertEquals("Carol", names.get(2));
        assertFalse(names.contains("Alice") || names.contains("Bob") || names.contains("Dave"), names.toString());
        assertTrue(run("/ssp random disable").contains("console: [SSP] Global scramble off. Reverted 3 player(s) to their real identity."));
        assertEquals("Dave", player("Dave").getName());
    }

    @Test
    void revealNamesTheRealAccountByNameOrAim() throws Exception {
        run("/ssp random player both Bob", "move Bob 0.5 65 6.5");
        assertTrue(run("/ssp random reveal Bob").contains("console: [SSP] That is really Bob ("
                + player("Bob").getUniqueId() + ")."));
        run("look Alice Bob");
        assertTrue(run("Alice /ssp random reveal").contains("Alice: [SSP] That is really Bob ("
                + player("Bob").getUniqueId() + ")."));
        run("quit Bob");
        assertEquals(List.of("Alice: [SSP] You are not looking at a player. Aim at one, or name them explicitly."),
                run("Alice /ssp random reveal"));
    }

    @Test
    void diagnosePrintsProfileLinesToSenderAndLog() throws Exception {
        List<String> out = run("/ssp random diagnose Bob");
        assertTrue(out.contains("console:   GameProfile: com.mojang.authlib.GameProfile (class)"));
        assertTrue(out.contains("[SSP]   GameProfile: com.mojang.authlib.GameProfile (class)"));
        assertTrue(out.contains("console:     profile name: Bob"));
    }

    @Test
    void randomRejectsBadModesActionsAndTargets() throws Exception {
        assertTrue(run("/ssp random enable sideways").contains("console: [SSP] Mode must be one of: both, name, skin."));
        assertTrue(run("/ssp random player wear Bob").contains("console: [SSP] Expected both, name, skin, disable, bypass or save."));
        assertTrue(run("/ssp random player both Zed").contains("console: [SSP] No player named Zed has joined this server."));
        assertTrue(run("/ssp random player save Bob").contains("console: [SSP] Bob is not disguised, so there is nothing to save."));
        run("quit Bob");
        assertTrue(run("/ssp random player both Bob").contains("console: [SSP] Bob is offline; this one needs them in game."));
    }
}
