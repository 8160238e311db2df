/*
 * Checks the identity scrambler end to end through console commands: random and named disguises,
 * saved disguises across logins and restarts, global scramble, reveal, diagnose, alternative skin
 * sources and the refusal messages. Lookups run on worker threads, so each test first waits until
 * the identity buffer holds at least one entry, and until keeps ticking the server between short
 * sleeps while waiting for async results. skinOf reads the account name back out of the Base64
 * textures property, so skin checks compare account names instead of raw texture data. Some tests
 * edit config.yml on disk, then reload or restart to switch the skin source or seed a name that
 * cannot resolve.
 */
package dk.evtelor.ssp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.properties.Property;

import dk.evtelor.ssp.identity.Profile;

import java.net.URI;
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

import standin.ConsoleHost;

/**
 * Jobs 36 to 44: identities from the Mojang stand-in, scrambling, saved disguises, reveal; jobs 46
 * and 47: the NameMC and SkinsRestorer stand-ins; then the refusals.
 */
class IdentityJobsTest extends HostTest {

    /**
     * The plugin is looked up again on each call, so it still resolves to the live instance after
     * a restart or a new host.
     */
    private SSP ssp() {
        return (SSP) host.server().getPluginManager().getPlugin("SSP");
    }

    /** Lets the server run (lookups run on worker threads) until the condition holds, for at most about 20 s. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // With at most 4000 rounds of one tick plus a 5 ms sleep, the wait is at least about 20 s
        // before it gives up. The condition is tested before each tick, so a condition that
        // already holds costs no ticks.
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            host.tick(1);
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out"
        // instead of returning silently.
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    private boolean printed(String line) {
        // Searches everything printed since the host started, not only output from the last run
        // call.
        return host.server().lines().contains(line);
    }

    /** The account whose skin the player wears, from the profile's signed textures. */
    private static String skinOf(Player player) {
        // Only the first textures property is read; the loop returns on its first pass, and null
        // comes back only when the profile has no textures property.
        for (Property p : player.getProfile().getProperties().get("textures")) {
            String json = new String(Base64.getDecoder().decode(p.value()), StandardCharsets.UTF_8);
            // The pattern must match the whole decoded JSON. If there is no profileName field,
            // replaceAll returns the JSON unchanged, and any comparison with an account name
            // fails.
            return json.replaceAll(".*\"profileName\":\"([^\"]+)\".*", "$1");
        }
        return null;
    }

    @BeforeEach
    void players() throws Exception {
        run("join Alice op", "join Bob");
        // Scramble commands pick from the identity buffer, so every test waits until at least one
        // identity has arrived.
        until(() -> ssp().identity().hasIdentities());
    }

    // --- jobs 36 to 44 ----------------------------------------------------------------------

    @Test
    void bufferFillsFromTheMojangStandIn() throws Exception {
        // Requires at least one ready identity: "0 ready" fails the pattern. A trailing pending
        // count is allowed but not required.
        assertTrue(run("/ssp status").stream().anyMatch(l -> l.matches("console: Identities: [1-9]\\d* ready(, \\d+ pending)?")));
    }

    @Test
    void scrambleSwapsNameSkinOrBoth() throws Exception {
        Player bob = player("Bob");
        run("/ssp random player both Bob");
        String fake = bob.getName();
        assertNotEquals("Bob", fake);
        // With mode both, the fake name and the account the skin belongs to are the same one.
        assertEquals(fake, skinOf(bob));
        // The disguise also covers the display name and the player-list name in the host's report.
        assertTrue(run("show Bob").get(0).contains(", display " + fake + ", list " + fake + ", skin "));
        assertEquals(fake, ssp().store().getSavedDisguise(bob.getUniqueId()).name());
        // Alice sees Bob's chat under the fake name.
        assertTrue(run("chat Bob hi").contains("Alice: <" + fake + "> hi"));

        // Each mode change starts from disable, so the skin check is not affected by an earlier
        // name change and the reverse.
        run("/ssp random player disable Bob", "/ssp random player skin Bob");
        assertEquals("Bob", bob.getName());
        assertNotEquals("Bob", skinOf(bob));
        run("/ssp random player disable Bob", "/ssp random player name Bob");
        assertNotEquals("Bob", bob.getName());
        assertEquals("Bob", skinOf(bob));
    }

    @Test
    void selectWearsANamedAccount() throws Exception {
        run("/ssp random player select both Notch Bob");
        // Select looks up the named account asynchronously, so the test waits for the confirmation
        // line. The line already uses the new name.
        until(() -> printed("console: [SSP] Notch now wears Notch's skin and username. Saved, so it survives a relog."));
        assertEquals(List.of("Notch", "Notch"), List.of(player("Bob").getName(), skinOf(player("Bob"))));
    }

    @Test
    void disableRestoresTheRealIdentityAndClearsTheSavedOne() throws Exception {
        Player bob = player("Bob");
        run("/ssp random player both Bob");
        String fake = bob.getName();
        assertTrue(run("/ssp random player disable Bob").contains("console: [SSP] " + fake
                + " is back to their true identity (Bob)."));
        // Disable restores the name, the display name and the skin together.
        assertEquals(List.of("Bob", "Bob", "Bob"), List.of(bob.getName(), bob.getDisplayName(), skinOf(bob)));
        assertNull(ssp().store().getSavedDisguise(bob.getUniqueId()));
    }

    @Test
    void bypassTogglesImmunityAndRevertsTheDisguise() throws Exception {
        run("/ssp random player both Bob");
        String fake = player("Bob").getName();
        // The confirmation still uses the fake name, because it is printed before the disguise is
        // reverted.
        assertTrue(run("/ssp random player bypass Bob").contains("console: [SSP] " + fake
                + " is now permanently immune to the scrambler."));
        assertEquals(List.of("Bob", "Bob"), List.of(player("Bob").getName(), skinOf(player("Bob"))));
        // A second bypass turns immunity off again.
        assertTrue(run("/ssp random player bypass Bob").contains("console: [SSP] Bob is no longer immune to the scrambler."));
    }

    /** The login path: the saved disguise is put on at PlayerLoginEvent, before the join is announced. */
    @Test
    void savedDisguiseIsWornFromLoginOn() throws Exception {
        // Only the name is scrambled here, so the saved disguise holds a fake name over Bob's own
        // skin.
        run("/ssp random player name Bob");
        String fake = player("Bob").getName();
        assertTrue(run("/ssp random player save Bob").contains("console: [SSP] Locked " + fake
                + "'s identity as " + fake + ". It now survives restarts."));
        // The restart starts a fresh host, so Alice has to rejoin before she can witness Bob's
        // join.
        restart();
        run("join Alice op");
        List<String> join = run("join Bob");
        assertTrue(join.contains("[SSP] Disguised Bob as " + fake + " (saved disguise)."));
        assertTrue(join.contains("Alice: " + fake + " joined the game"), join.toString());
        // No line Alice receives during the join may contain Bob's real name, so the disguise is
        // on before the join message goes out.
        assertFalse(join.stream().anyMatch(l -> l.startsWith("Alice:") && l.contains("Bob")), join.toString());
    }

    @Test
    void savedLayeredDisguiseKeepsTheSignatureOfItsSkin() throws Exception {
        // The skin comes from one account and the name from another, and each async lookup is
        // awaited before the next step.
        run("/ssp random player select skin Notch Bob");
        until(() -> printed("console: [SSP] Bob now wears Notch's skin. Saved, so it survives a relog."));
        run("/ssp random player select name Dinnerbone Bob");
        // The confirmation names the player by the username just applied.
        until(() -> printed("console: [SSP] Dinnerbone now wears Dinnerbone's username. Saved, so it survives a relog."));
        run("/ssp random player save Bob");
        Property worn = player("Bob").getProfile().getProperties().get("textures").iterator().next();
        Profile saved = ssp().store().getSavedDisguise(player("Bob").getUniqueId());
        // The saved profile must carry the exact value and signature of the textures Bob is
        // wearing, not those of the name's account.
        assertEquals(List.of(worn.value(), worn.signature()), List.of(saved.value(), saved.signature()));
    }

    @Test
    void globalScrambleCoversEveryoneAndNewJoinsUntilDisabled() throws Exception {
        // Carol gets bypass before the global scramble, and Dave joins after it, which shows that
        // new joins are scrambled too.
        run("join Carol", "/ssp random player bypass Carol", "/ssp random enable name", "join Dave");
        List<String> names = new ArrayList<>();
        host.server().getOnlinePlayers().forEach(p -> names.add(p.getName()));
        // Online players are listed in join order (Alice, Bob, Carol, Dave), so index 2 is Carol,
        // who keeps her real name.
        assertEquals("Carol", names.get(2));
        assertFalse(names.contains("Alice") || names.contains("Bob") || names.contains("Dave"), names.toString());
        // Three players are reverted: Alice, Bob and Dave. Carol was never disguised.
        assertTrue(run("/ssp random disable").contains("console: [SSP] Global scramble off. Reverted 3 player(s) to their real identity."));
        assertEquals("Dave", player("Dave").getName());
    }

    @Test
    void revealNamesTheRealAccountByNameOrAim() throws Exception {
        // Bob is moved off the join point so that Alice can aim at him with look.
        run("/ssp random player both Bob", "move Bob 0.5 65 6.5");
        String really = "That is really Bob (" + player("Bob").getUniqueId() + ").";
        // Reveal names the real account and its UUID whatever disguise is worn.
        assertTrue(run("/ssp random reveal Bob").contains("console: [SSP] " + really));
        run("look Alice Bob");
        // Without a name, reveal uses the player the sender is aiming at, so it only works for a
        // player sender.
        assertTrue(run("Alice /ssp random reveal").contains("Alice: [SSP] " + really));
    }

    @Test
    void diagnosePrintsProfileLinesToSenderAndLog() throws Exception {
        List<String> out = run("/ssp random diagnose Bob");
        // Each diagnose line goes both to the sender ("console:") and to the log ("[SSP]").
        assertTrue(out.contains("console:   GameProfile: com.mojang.authlib.GameProfile (class)"));
        assertTrue(out.contains("[SSP]   GameProfile: com.mojang.authlib.GameProfile (class)"));
        assertTrue(out.contains("console:     profile name: Bob"));
    }

    // --- jobs 46 and 47 ---------------------------------------------------------------------

    @Test
    void namemcSourceServesUnsignedSkinsFromTheTrendingPage() throws Exception {
        Path config = root.toPath().resolve("plugins/SSP/config.yml");
        // Switches the identity source in the config file; it takes effect on the reload below.
        Files.writeString(config, Files.readString(config).replace("source: pool", "source: namemc"));
        // Waits on the scheduler's async tasks, bounded by 10_000, before the reload switches
        // sources.
        host.server().getScheduler().awaitAsync(10_000);
        run("/ssp reload");
        // The buffer has to refill from the new source before a scramble can use it.
        until(() -> ssp().identity().hasIdentities());
        run("/ssp random player both Bob");
        Property skin = player("Bob").getProfile().getProperties().get("textures").iterator().next();
        String url = new String(Base64.getDecoder().decode(skin.value()), StandardCharsets.UTF_8);
        // Fetches the same trending page that the source reads, from the base address in the
        // ssp.namemc system property.
        String page = new String(URI.create(System.getProperty("ssp.namemc") + "/minecraft-skins/trending/daily")
                .toURL().openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("/profile/" + player("Bob").getName() + "\""), page);
        // Pulls the /texture/<id> path out of the decoded textures value and expects the page to
        // link it, so the skin came from that page.
        assertTrue(page.contains(url.replaceAll(".*(/texture/\\w+).*", "$1") + "\""), url);
        // Skins from this source carry an empty signature, which means they are unsigned.
        assertEquals("", skin.signature());
    }

    @Test
    void skinsRestorerAppliesSignedSkins() throws Exception {
        host.stop();
        // A new host with the fourth flag set; the diagnose check below shows the active backend
        // it selects.
        host = new ConsoleHost(root, line -> { }, true, true);
        run("join Alice op", "join Bob");
        assertTrue(run("/ssp random diagnose Bob").contains("console:   ACTIVE BACKEND: skinsrestorer (own view refreshes without relog)"));
        run("/ssp random player select both Notch Bob");
        // The apply is confirmed asynchronously by the backend's own log line.
        until(() -> printed("[SkinsRestorer] Applied Notch's skin to Bob"));
        assertEquals(List.of("Notch", "Notch"), List.of(player("Bob").getName(), skinOf(player("Bob"))));
        // The real skin is applied while Bob still carries the name Notch, so the line names Notch
        // as the target.
        assertTrue(run("/ssp random player disable Bob").contains("[SkinsRestorer] Applied Bob's skin to Notch"));
        assertEquals("Bob", skinOf(player("Bob")));
    }

    // --- refusals -------------------------------------------------------------------------

    @Test
    void failedLookupsSayWhy() throws Exception {
        // An unknown account fails the named lookup with a message that covers both a missing
        // account and a failed lookup.
        run("/ssp random player select both NoSuchAccount Bob");
        until(() -> printed("console: [SSP] No account named NoSuchAccount, or the lookup failed."));

        Path config = root.toPath().resolve("plugins/SSP/config.yml");
        // Seeds the name pool with an unresolvable name; after the restart the buffer lookup fails
        // with that reason.
        Files.writeString(config, Files.readString(config).replace("name-pool: []", "name-pool: [NoSuchAccount]"));
        restart();
        String reason = "could not resolve 'NoSuchAccount' - no such account";
        until(() -> printed("[SSP] WARNING Identity lookup failed: " + reason));
        // The failed name stays pending, the ready count stays 0 and status appends the last
        // error.
        assertTrue(run("/ssp status").contains("console: Identities: 0 ready, 1 pending - last error: " + reason));
    }

    @Test
    void refusedWithoutAnEligibleTarget() throws Exception {
        run("/ssp random player bypass Bob");
        // A bypassed player cannot be scrambled, and the refusal tells the operator how to clear
        // bypass.
        assertTrue(run("/ssp random player both Bob").contains("console: [SSP] Bob has bypass and cannot be scrambled. "
                + "Clear it with /ssp random player bypass Bob"));
        assertEquals(List.of("console: [SSP] Bob has bypass and cannot be disguised."),
                run("/ssp random player select both Notch Bob"));
        // From the console, select needs a target player; without one it prints the console usage.
        assertEquals(List.of("console: [SSP] Usage from console: /ssp random player select <mode> <username> <@user>"),
                run("/ssp random player select both Notch"));
        assertEquals(List.of("console: [SSP] Usage from console: /ssp random reveal <@user>"), run("/ssp random reveal"));
        assertEquals(List.of("console: [SSP] Usage from console: /ssp random diagnose <@user>"), run("/ssp random diagnose"));
        // Alice moves away so that she is not aiming at any player, and reveal without a name is
        // refused.
        run("move Alice 20 65 20");
        assertEquals(List.of("Alice: [SSP] You are not looking at a player. Aim at one, or name them explicitly."),
                run("Alice /ssp random reveal"));
    }

    @Test
    void randomRejectsBadModesActionsAndTargets() throws Exception {
        // An unknown mode is refused and the three valid modes are listed.
        assertTrue(run("/ssp random enable sideways").contains("console: [SSP] Mode must be one of: both, name, skin."));
        assertTrue(run("/ssp random player wear Bob").contains("console: [SSP] Expected both, name, skin, disable, bypass or save."));
        assertTrue(run("/ssp random player both Zed").contains("console: [SSP] No player named Zed has joined this server."));
        // Save needs a current disguise to lock in.
        assertTrue(run("/ssp random player save Bob").contains("console: [SSP] Bob is not disguised, so there is nothing to save."));
        run("quit Bob");
        // After a quit the name is still known, so the refusal says offline instead of unknown.
        assertTrue(run("/ssp random player both Bob").contains("console: [SSP] Bob is offline; this one needs them in game."));
    }
}
