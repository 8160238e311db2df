/*
 * Drives the troll command end to end: Alice, joined as op, and Bob join before every test; each
 * test runs commands, advances server ticks and reads the printed lines or Bob's state. Each
 * effect is checked to start, keep its timing and stop when the same command runs again. Lines are
 * matched by exact text or prefix, so changing the plug-in's wording breaks these tests.
 */
package dk.evtelor.ssp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 25 to 35: the troll effects and the troll command's errors. */
class TrollJobsTest extends HostTest {

    @BeforeEach
    void players() throws Exception {
        run("join Alice op", "join Bob");
    }

    /** What was printed during n server ticks. */
    private List<String> ticks(int n) {
        // Server.lines() hands back a fresh copy, so the size taken before ticking marks where
        // this window starts; e.g. 10 lines before and 14 after returns the last 4.
        int from = host.server().lines().size();
        host.tick(n);
        List<String> all = host.server().lines();
        return all.subList(from, all.size());
    }

    private static long count(List<String> lines, String prefix) {
        // Prefix matching lets lines with a tail, such as "Bob: [lightning] at ...", count under
        // "Bob: [lightning]".
        return lines.stream().filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    void shockStrikesForTheConfiguredTimeOrUntilToggled() throws Exception {
        // The command's own output is kept too, so strikes printed at once are counted with the
        // later ones.
        List<String> seen = new ArrayList<>(run("/ssp troll shock Bob"));
        seen.addAll(ticks(6 * 20));
        // 24 strikes across the command and 120 ticks (6 seconds), and at least one of them lands
        // on Bob's own location.
        assertEquals(24, count(seen, "Bob: [lightning]"));
        assertTrue(seen.contains("Bob: [lightning] at " + player("Bob").getLocation()), "one strike lands on him");
        // Forty quiet ticks afterwards show the effect ended by itself once its configured time
        // ran out.
        assertEquals(0, count(ticks(40), "Bob: [lightning]"));
        // This run starts it again, so the next run is the one that toggles it off and reports so.
        run("/ssp troll shock Bob");
        assertTrue(run("/ssp troll shock Bob").contains("console: [SSP] Stopped shock on Bob."));
        assertEquals(0, count(ticks(40), "Bob: [lightning]"));
    }

    @Test
    void liftHoldsHimInTheAirAndCancelsHisActionsUntilReleased() throws Exception {
        // Carol joins so Bob has someone to attack, and the bread gives him an item in hand.
        run("join Carol", "give Bob BREAD", "/ssp troll lift Bob");
        Player bob = player("Bob");
        // Lifted, he is raised to y 68 and frozen: flying, without gravity, with zero walk and fly
        // speed.
        assertEquals(68.0, bob.getLocation().getY());
        assertTrue(bob.isFlying() && !bob.hasGravity() && bob.getWalkSpeed() == 0f && bob.getFlySpeed() == 0f);
        // A move to 4 65 4 is undone and he stays at his held spot.
        assertTrue(run("move Bob 4 65 4").contains("* Bob is at 0.50 68.00 0.50 (yaw 0.0, pitch 0.0)"));
        List<String> acts = run("interact Bob", "damage Carol 1 ENTITY_ATTACK Bob", "open Bob", "drop Bob", "swap Bob", "fly Bob");
        for (String what : List.of("Bob's interaction", "The ENTITY_ATTACK damage to Carol", "Bob's drop",
                "Bob's hand swap", "Bob's flight toggle")) {
            // Each action is reported cancelled by name; the chest is the one case checked as kept
            // shut instead.
            assertTrue(acts.contains("* " + what + " was cancelled"), what);
        }
        assertTrue(acts.contains("* Bob's chest stayed shut"));
        run("/ssp troll lift Bob");
        // Releasing restores flight, gravity and Bukkit's default speeds of 0.2 for walking and
        // 0.1 for flying.
        assertTrue(!bob.getAllowFlight() && !bob.isFlying() && bob.hasGravity());
        assertTrue(bob.getWalkSpeed() == 0.2f && bob.getFlySpeed() == 0.1f);
    }

    @Test
    void isolateHidesEveryoneIncludingLaterJoins() throws Exception {
        // Carol joins after isolation starts, so hiding must also cover players who join later.
        run("/ssp troll isolate Bob", "join Carol");
        assertFalse(player("Bob").canSee(player("Alice")) || player("Bob").canSee(player("Carol")));
        run("/ssp troll isolate Bob");
        assertTrue(player("Bob").canSee(player("Alice")) && player("Bob").canSee(player("Carol")));
    }

    @Test
    void paranoiaPlaysSoundsAroundHimEvery6To17Seconds() throws Exception {
        run("/ssp troll paranoia Bob");
        List<Integer> at = new ArrayList<>();
        // Steps one tick at a time through 1800 ticks (90 seconds) and records each tick on which
        // Bob hears the creeper sound.
        for (int tick = 1; tick <= 20 * 90; tick++) {
            if (count(ticks(1), "Bob: [sound] ENTITY_CREEPER_PRIMED") > 0) {
                at.add(tick);
            }
        }
        assertTrue(at.size() >= 5, at.toString());
        for (int i = 1; i < at.size(); i++) {
            int gap = at.get(i) - at.get(i - 1);
            // Each gap between sounds must lie between 120 and 340 ticks, i.e. 6 to 17 seconds.
            assertTrue(gap >= 6 * 20 && gap <= 17 * 20, at.toString());
        }
        run("/ssp troll paranoia Bob");
        // Twenty silent seconds after the toggle is longer than the largest allowed gap, so the
        // sounds really stopped.
        assertEquals(0, count(ticks(20 * 20), "Bob: [sound]"));
    }

    @Test
    void blindAndNauseaLastUntilToggledOff() throws Exception {
        run("/ssp troll blind Bob", "/ssp troll nausea Bob");
        host.tick(20 * 30);
        List<PotionEffectType> on = player("Bob").getActivePotionEffects().stream().map(e -> e.getType()).toList();
        // After 600 ticks both effects are still on; List equality also checks that blindness
        // comes before nausea.
        assertEquals(List.of(PotionEffectType.BLINDNESS, PotionEffectType.CONFUSION), on);
        run("/ssp troll blind Bob", "/ssp troll nausea Bob");
        assertTrue(player("Bob").getActivePotionEffects().isEmpty());
    }

    @Test
    void fireworkSparksEvery30TicksWithoutDamage() throws Exception {
        List<String> seen = new ArrayList<>(run("/ssp troll firework Bob"));
        seen.addAll(ticks(90));
        // Four sparks over the command and 90 ticks fits a 30-tick period, e.g. one at the start
        // and then ticks 30, 60 and 90.
        assertEquals(4, count(seen, "Bob: [particles] 40 FIREWORKS_SPARK"));
        assertEquals(4, count(seen, "Bob: [sound] ENTITY_FIREWORK_ROCKET_BLAST"));
        // Health still at its full 20.0 shows the sparks did no damage.
        assertEquals(20.0, player("Bob").getHealth());
        run("/ssp troll firework Bob");
        assertEquals(0, count(ticks(60), "Bob: [particles]"));
    }

    @Test
    void rainIsHisOwnWeatherUntilReset() throws Exception {
        run("/ssp troll rain Bob");
        assertTrue(run("show Bob").contains("* Bob: weather DOWNFALL, effects []"));
        run("/ssp troll rain Bob");
        // Running rain again hands Bob back the server's weather.
        assertTrue(run("show Bob").contains("* Bob: weather the server's, effects []"));
    }

    @Test
    void spinTurnsHim12DegreesATick() throws Exception {
        run("/ssp troll spin Bob");
        float yaw = player("Bob").getLocation().getYaw();
        host.tick(5);
        // Five ticks at 12 degrees each add 60 to the yaw, compared within a float tolerance of
        // 0.001.
        assertEquals(yaw + 60f, player("Bob").getLocation().getYaw(), 0.001f);
        run("/ssp troll spin Bob");
        yaw = player("Bob").getLocation().getYaw();
        host.tick(5);
        // Once spin is toggled off, the yaw holds still over five ticks.
        assertEquals(yaw, player("Bob").getLocation().getYaw());
    }

    @Test
    void launchSendsHimUpAndWaivesFallDamageFor10Seconds() throws Exception {
        run("/ssp troll launch Bob");
        assertEquals(1.6, player("Bob").getVelocity().getY());
        assertTrue(run("damage Bob 5 FALL").contains("* The FALL damage to Bob was cancelled"));
        host.tick(200);
        // After 200 ticks (10 seconds) the waiver has run out and fall damage lands again.
        assertTrue(run("damage Bob 5 FALL").contains("* The FALL damage to Bob went through"));
        run("/ssp troll launch Bob");
        host.tick(120);
        run("/ssp troll launch Bob");
        host.tick(120);
        // The second launch comes 120 ticks after the first, so 240 ticks after the first the fall
        // is still cancelled: each launch restarts its own 10-second waiver.
        assertTrue(run("damage Bob 5 FALL").contains("* The FALL damage to Bob was cancelled"));
    }

    @Test
    void titleShowsOnceAndActionBarRepeatsUntilRunAgain() throws Exception {
        // "&cboo" prints as "boo", so the colour code is not part of the shown title.
        assertTrue(run("/ssp troll title Bob &cboo").contains("Bob: [title] boo"));
        List<String> seen = new ArrayList<>(run("/ssp troll actionbar Bob hi"));
        seen.addAll(ticks(80));
        // Three action bar lines over the command and 80 ticks; running the same command again
        // stops the repeats.
        assertEquals(3, count(seen, "Bob: [action bar] hi"));
        run("/ssp troll actionbar Bob hi");
        assertEquals(0, count(ticks(80), "Bob: [action bar]"));
    }

    @Test
    void trollRejectsOfflineTargetsUnknownActionsAndMissingArguments() throws Exception {
        String usage = "console: [SSP] Usage: /ssp troll <shock|lift|isolate|paranoia|blind|nausea|firework|rain|"
                + "title|actionbar|spin|launch> <@user> [message]";
        // An unknown action and a bare "troll" both get the shared usage line that lists every
        // action.
        assertTrue(run("/ssp troll dance Bob").contains(usage));
        assertTrue(run("/ssp troll").contains(usage));
        // title without a message gets its own usage line, which names the message as required.
        assertTrue(run("/ssp troll title Bob").contains("console: [SSP] Usage: /ssp troll title <@user> <message>"));
        assertTrue(run("/ssp troll shock Zed").contains("console: [SSP] No player named Zed has joined this server."));
        run("quit Bob");
        // After quitting, Bob is a known player but offline, which gets a different reply than
        // Zed, who never joined.
        assertTrue(run("/ssp troll shock Bob").contains("console: [SSP] Bob is offline; this one needs them in game."));
    }
}
