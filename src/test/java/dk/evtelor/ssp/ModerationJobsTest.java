/*
 * Exercises the admin subcommands against an operator Alice and a plain Bob on a fresh host,
 * checking both their effects on the player objects and the lines each party receives. Bans,
 * timeouts and kicks are checked through kick and disconnect messages and through what gets
 * cancelled; freeze, vanish, invsee, heal, feed, gamemode, tp, broadcast and clearinventory are
 * checked through player state. The last two tests cover the error replies for bad durations,
 * unknown or offline targets, missing arguments and console use of in-game tools.
 */
package dk.evtelor.ssp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 13 to 23: bans, timeouts and the admin tools, and the admin command's errors. */
class ModerationJobsTest extends HostTest {

    @BeforeEach
    void players() throws Exception {
        // Alice joins as an operator, which the tests that run commands as Alice rely on.
        run("join Alice op", "join Bob");
    }

    @Test
    void banKicksAndRefusesLoginUntilUnbanned() throws Exception {
        // An online target is kicked at once; right after the ban the remaining time shows the
        // full 2h 0m 0s.
        assertTrue(run("/ssp admin ban Bob 2 hour").contains(
                "Bob: [kicked] UNSTABLE SMP /  / You are banned from this server. /  / Time remaining: 2h 0m 0s"));
        // A kicked player is no longer found by exact name.
        assertNull(player("Bob"));
        // The pattern accepts 1h 59m 50s to 1h 59m 59s, so the countdown must have dropped below
        // two hours by at most ten seconds when Bob tries to rejoin.
        assertTrue(run("join Bob").stream().anyMatch(
                l -> l.matches("Bob: \\[disconnected\\] UNSTABLE SMP .*Time remaining: 1h 59m 5\\ds")));
        // Unban lifts the ban, and the next join succeeds.
        assertTrue(run("/ssp admin unban Bob").contains("console: [SSP] Cleared the ban on Bob."));
        run("join Bob");
        assertTrue(player("Bob").isOnline());
    }

    @Test
    void timeoutBlocksChatSignsAnvilAndVoiceUntilLifted() throws Exception {
        // Gives Bob the sword that the rename steps act on and sets the ssp.voice permission
        // before the timeout.
        run("give Bob DIAMOND_SWORD", "perm Bob ssp.voice true");
        // The timed-out player is told at once.
        assertTrue(run("/ssp admin timeout Bob 30 min").contains("Bob: You are in timeout."));
        // Chat, sign clicks, anvil results and microphone packets are each blocked while the
        // timeout lasts.
        assertTrue(run("chat Bob hi").containsAll(List.of("Bob: You are in timeout.", "* Bob's chat was not delivered")));
        assertTrue(run("sign Bob").contains("* Bob's click on the sign was cancelled"));
        assertTrue(run("rename Bob x").containsAll(List.of("* The anvil offers nothing", "* Bob's take was cancelled")));
        assertTrue(run("speak Bob").contains("[voicechat] Bob's microphone packet was cancelled"));
        run("/ssp admin untimeout Bob");
        assertTrue(run("chat Bob hi").contains("Alice: <Bob> hi"));
        assertTrue(run("sign Bob").contains("Bob: [sign editor open]"));
        assertTrue(run("rename Bob x").contains("* Bob's take went through"));
        // After untimeout the anvil take completes, and the held sword carries the new name "x".
        assertEquals("DIAMOND_SWORD \"x\"", player("Bob").getInventory().getItemInMainHand().toString());
        assertTrue(run("speak Bob").contains("[voicechat] Bob's microphone packet went out"));
    }

    @Test
    void kickShowsTheReasonOrTheDefault() throws Exception {
        // Words after the target name are joined into the kick reason.
        assertTrue(run("/ssp admin kick Bob be nice").contains("Bob: [kicked] be nice"));
        assertNull(player("Bob"));
        run("join Bob");
        // With no reason given, the default text is shown.
        assertTrue(run("/ssp admin kick Bob").contains("Bob: [kicked] Kicked by an operator."));
    }

    @Test
    void freezeHoldsPositionAndCancelsActionsButNotHeadTurns() throws Exception {
        // Carol stands at 3, 65, 3 so that Bob, at the join point 0.5, 65, 0.5, has a player to
        // turn toward.
        run("join Carol", "move Carol 3 65 3", "give Bob BREAD", "/ssp admin freeze Bob");
        // A move attempt leaves a frozen player at his old position.
        assertTrue(run("move Bob 5 65 5").contains("* Bob is at 0.50 65.00 0.50 (yaw 0.0, pitch 0.0)"));
        run("look Bob Carol");
        assertEquals(0.5, player("Bob").getLocation().getX());
        // Facing Carol means dx = 2.5 and dz = 2.5, which gives a yaw of -45 degrees; the head
        // turn is kept although movement is held.
        assertEquals(-45f, player("Bob").getLocation().getYaw(), 0.01f);
        // Interacting, attacking, opening a chest, dropping and swapping hands are each cancelled
        // while Bob is frozen.
        List<String> acts = run("interact Bob", "damage Carol 2 ENTITY_ATTACK Bob", "open Bob", "drop Bob", "swap Bob");
        assertTrue(acts.containsAll(List.of("* Bob's interaction was cancelled", "* The ENTITY_ATTACK damage to Carol was cancelled",
                "* Bob's chest stayed shut", "* Bob's drop was cancelled", "* Bob's hand swap was cancelled")));
        run("/ssp admin unfreeze Bob");
        run("move Bob 5 65 5");
        // After unfreeze the same move goes through to x = 5.
        assertEquals(5.0, player("Bob").getLocation().getX());
        assertTrue(run("interact Bob").contains("* Bob's interaction went through"));
    }

    @Test
    void vanishHidesFromEveryoneIncludingLaterJoins() throws Exception {
        assertTrue(run("Alice /ssp admin vanish").contains("Alice: [SSP] You are now vanished."));
        run("join Carol");
        // Vanish also hides Alice from Carol, who joined after it was turned on.
        assertFalse(player("Bob").canSee(player("Alice")));
        assertFalse(player("Carol").canSee(player("Alice")));
        assertTrue(run("Alice /ssp admin vanish").contains("Alice: [SSP] You are visible again."));
        assertTrue(player("Bob").canSee(player("Alice")) && player("Carol").canSee(player("Alice")));
        // Alice vanishes, quits and rejoins. Afterwards Bob sees her, and the next vanish turns it
        // on again, so vanish does not carry across a relog.
        run("Alice /ssp admin vanish", "quit Alice", "join Alice op");
        assertTrue(player("Bob").canSee(player("Alice")));
        assertTrue(run("Alice /ssp admin vanish").contains("Alice: [SSP] You are now vanished."));
    }

    @Test
    void invseeOpensTheTargetsOwnInventory() throws Exception {
        run("Alice /ssp admin invsee Bob");
        // assertSame requires the target's own inventory object to be open, not a copy of it.
        assertSame(player("Bob").getInventory(), player("Alice").getOpenInventory());
    }

    @Test
    void healAndFeedRestoreTheBody() throws Exception {
        // FIRE damage lowers health and sets fire ticks, and the blindness effect is added
        // directly, so heal has all three to clear.
        run("damage Bob 5 FIRE");
        player("Bob").addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 200, 0, false, false, false));
        run("/ssp admin heal Bob", "/ssp admin feed Bob");
        Player bob = player("Bob");
        // Heal restores 20 health, puts out the fire and removes every potion effect; feed sets
        // food and saturation to 20.
        assertEquals(20.0, bob.getHealth());
        assertEquals(0, bob.getFireTicks());
        assertTrue(bob.getActivePotionEffects().isEmpty());
        assertEquals(20, bob.getFoodLevel());
        assertEquals(20f, bob.getSaturation());
    }

    @Test
    void gamemodeSetsAKnownModeAndRefusesOthers() throws Exception {
        assertTrue(run("/ssp admin gamemode Bob creative").contains("console: [SSP] Set Bob to creative."));
        assertEquals(GameMode.CREATIVE, player("Bob").getGameMode());
        assertTrue(run("/ssp admin gamemode Bob flying").contains(
                "console: [SSP] Mode must be one of: survival, creative, adventure, spectator."));
        // A refused mode leaves the previous game mode in place.
        assertEquals(GameMode.CREATIVE, player("Bob").getGameMode());
    }

    @Test
    void tpAndTphereMovePlayers() throws Exception {
        run("join Carol", "move Carol 10 65 10", "move Alice -5 65 -5");
        run("/ssp admin tp Bob Carol");
        // tp moves the first named player to the exact location of the second.
        assertEquals(player("Carol").getLocation(), player("Bob").getLocation());
        run("Alice /ssp admin tphere Bob");
        // tphere, run by Alice, moves the target to her own location.
        assertEquals(player("Alice").getLocation(), player("Bob").getLocation());
    }

    @Test
    void broadcastReachesEveryPlayerColoured() throws Exception {
        run("join Carol");
        // The &a prefix does not appear in what each player receives, and every online player gets
        // the line.
        assertTrue(run("/ssp admin broadcast &ahello all").containsAll(
                List.of("Alice: hello all", "Bob: hello all", "Carol: hello all")));
    }

    @Test
    void clearInventoryEmptiesEverySlotAndLogsWhoDidIt() throws Exception {
        run("give Bob DIAMOND_SWORD", "give Bob TOTEM_OF_UNDYING offhand");
        // The clear is logged as a warning that names both who did it and the target.
        assertTrue(run("Alice /ssp admin clearinventory Bob").contains("[SSP] WARNING Alice cleared the inventory of Bob."));
        Player bob = player("Bob");
        assertEquals(Material.AIR, bob.getInventory().getItemInMainHand().getType());
        assertEquals(Material.AIR, bob.getInventory().getItemInOffHand().getType());
        // Armour slots end up null, not air stacks.
        assertTrue(java.util.Arrays.stream(bob.getInventory().getArmorContents()).allMatch(i -> i == null));
    }

    @Test
    void adminRejectsUnknownOfflineAndMalformedTargets() throws Exception {
        // An amount that is not a number and an unknown unit such as "week" give the same duration
        // error.
        String bad = "console: [SSP] Duration must be a positive number followed by min, hour or day.";
        assertTrue(run("/ssp admin ban Bob abc hour").contains(bad));
        assertTrue(run("/ssp admin timeout Bob 2 week").contains(bad));
        // Leaving out the unit prints the ban usage instead of the duration error.
        assertTrue(run("/ssp admin ban Bob 2").contains("console: [SSP] Usage: /ssp admin ban <@user> <amount> <min|hour|day>"));
        assertTrue(run("/ssp admin timeout Zed 5 min").contains("console: [SSP] No player named Zed has joined this server."));
        assertTrue(run("/ssp admin unban Bob").contains("console: [SSP] Bob had no active ban."));
        run("quit Bob");
        // Heal needs the target online; a known but offline player gets the offline refusal.
        assertTrue(run("/ssp admin heal Bob").contains("console: [SSP] Bob is offline; this one needs them in game."));
        assertTrue(run("/ssp admin tp Alice").contains("console: [SSP] Usage: /ssp admin tp <@user> <@destination>"));
        // An unknown admin action prints the usage line that lists the valid actions.
        assertTrue(run("/ssp admin nuke").stream().anyMatch(l -> l.startsWith("console: [SSP] Usage: /ssp admin <ban|unban|")));
    }

    @Test
    void inGameAdminToolsRefuseTheConsole() throws Exception {
        assertTrue(run("/ssp admin vanish").contains(
                "console: [SSP] Vanish hides you from other players, so it needs to be run in game."));
        assertTrue(run("/ssp admin invsee Bob").contains("console: [SSP] Invsee opens a screen, so it needs to be run in game."));
        // From the console, tphere has no location to bring the target to, so the reply points to
        // tp with an explicit destination.
        assertTrue(run("/ssp admin tphere Bob").contains("console: [SSP] Usage from console: /ssp admin tp <@user> <@destination>"));
    }
}
