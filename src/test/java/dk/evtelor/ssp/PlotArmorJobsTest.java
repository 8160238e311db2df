/*
 * Checks that a player with plot armour survives hits that would kill him, for both ordinary and
 * void damage, and the cases where he still dies or the totem acts first. Setup enables armour for
 * Bob; the test then edits ignored-causes in config.yml and reloads, and finally disables the
 * armour to check that normal death returns.
 */
package dk.evtelor.ssp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 24: plot armour, and the plotarmor command's errors. */
class PlotArmorJobsTest extends HostTest {

    @BeforeEach
    void players() throws Exception {
        run("join Alice op", "join Bob", "/ssp plotarmor enable Bob");
    }

    @Test
    void lethalHitsLeaveHimAliveUnlessIgnoredATotemOrDisabled() throws Exception {
        // A non-lethal FIRE hit first, so Bob is burning when the lethal hit lands.
        run("damage Bob 5 FIRE");
        // A lethal hit is cancelled, leaving Bob at 1.0 health with the fire put out.
        assertTrue(run("damage Bob 50 ENTITY_ATTACK").contains("* The ENTITY_ATTACK damage to Bob was cancelled"));
        Player bob = player("Bob");
        assertEquals(1.0, bob.getHealth());
        assertEquals(0, bob.getFireTicks());
        run("move Bob 3 -70 3", "damage Bob 50 VOID");
        // Lethal VOID damage below the world puts him back at 65 on the same x and z, 3.50 65.00
        // 3.50.
        assertEquals("3.50 65.00 3.50", bob.getLocation().toString().substring(0, 15));
        run("give Bob TOTEM_OF_UNDYING offhand");
        // With a totem in the off hand the totem takes the lethal hit and is used up, leaving the
        // off hand empty.
        assertTrue(run("damage Bob 50 ENTITY_ATTACK").contains("Bob: [totem of undying popped]"));
        assertEquals(Material.AIR, bob.getInventory().getItemInOffHand().getType());
        Path config = root.toPath().resolve("plugins/SSP/config.yml");
        // Once VOID is listed as ignored, plot armour no longer saves him from that cause.
        Files.writeString(config, Files.readString(config).replace("ignored-causes: []", "ignored-causes: [VOID]"));
        run("/ssp reload");
        assertTrue(run("damage Bob 50 VOID").contains("Bob: You died! (VOID)"));
        run("/ssp plotarmor disable Bob");
        assertTrue(run("damage Bob 50 ENTITY_ATTACK").contains("Bob: You died! (ENTITY_ATTACK)"));
    }

    @Test
    void plotarmorRejectsUnknownNamesAndBadActions() throws Exception {
        String usage = "console: [SSP] Usage: /ssp plotarmor <enable|disable> <@user>";
        assertTrue(run("/ssp plotarmor enable Zed").contains("console: [SSP] No player named Zed has joined this server."));
        assertTrue(run("/ssp plotarmor keep Bob").contains(usage));
        assertTrue(run("/ssp plotarmor enable").contains(usage));
    }
}
