/*
 * Covers the plugin's life cycle and its command surface, each test on a fresh host. It checks
 * startup log lines and the files written on start and stop, the permission gate, help and status
 * output, reload picking up an edited config.yml, tab completion, and whether lockdowns, bypasses,
 * plot armour, bans and timeouts survive a restart. Output is compared as printed lines, which the
 * console host prefixes with the receiver's name, "console:", or "*" for its own reports.
 */
package dk.evtelor.ssp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 7: start, the admin gate, help, status, reload, tab completion, persistence. */
class CoreJobsTest extends HostTest {

    @Test
    void startWritesConfigAndStopWritesData() {
        // Nothing has been run yet, so these are the lines printed during startup.
        List<String> log = host.server().lines();
        assertTrue(log.contains("[SSP] Command /ssp registered."));
        assertTrue(log.contains("[SSP] SSP enabled. Identity source: pool."));
        // config.yml exists as soon as the plugin starts, while data.yml only appears once the
        // host stops.
        assertTrue(new File(root, "plugins/SSP/config.yml").isFile());
        host.stop();
        assertTrue(new File(root, "plugins/SSP/data.yml").isFile());
    }

    @Test
    void adminGateHidesTheCommandFromPlayersWithoutPermission() throws Exception {
        run("join Alice op", "join Bob");
        // A player without permission gets the server's generic unknown-command reply, so /ssp
        // looks as if it does not exist.
        assertEquals(List.of("Bob: Unknown command. Type \"/help\" for a list of commands."), run("Bob /ssp status"));
        assertEquals(List.of("* tab: (nothing)"), run("tab Bob ssp "));
        // "show" lists the commands a player can see. Bob sees none; Alice sees both the plain and
        // the namespaced label.
        assertTrue(run("show Bob").contains("* Bob: hidden players [], commands []"));
        assertTrue(run("show Alice").contains("* Alice: hidden players [], commands [ssp, ssp:ssp]"));
    }

    @Test
    void helpListsTheUsageForNoOrAnUnknownSubcommand() throws Exception {
        // Both an empty and an unknown subcommand print the full usage list; one line from it is
        // checked each time.
        assertTrue(run("/ssp").contains("console: /ssp admin tphere <@user>"));
        assertTrue(run("/ssp nonsense").contains("console: /ssp reload"));
    }

    @Test
    void statusReportsEveryFeature() throws Exception {
        String status = String.join("\n", run("/ssp status"));
        for (String row : List.of("Chat: enabled", "Signs: enabled", "Voice gate: hooked", "Scramble: none via pool",
                "Identities:", "Plot armour: 0", "Bans: 0 active", "Timeouts: 0 active")) {
            // The row is passed as the failure message, so a failed run names the missing row.
            assertTrue(status.contains("console: " + row), row);
        }
    }

    @Test
    void reloadAppliesAChangedDeniedMessage() throws Exception {
        Path config = root.toPath().resolve("plugins/SSP/config.yml");
        // The denied message is changed in the file on disk; it only takes effect after the reload
        // below.
        Files.writeString(config, Files.readString(config).replace("You cannot speak right now.", "Hush."));
        run("join Bob", "/ssp chat disable");
        assertTrue(run("/ssp reload").contains("console: [SSP] Configuration reloaded."));
        assertTrue(run("chat Bob hi").contains("Bob: Hush."));
    }

    @Test
    void tabCompletesSubcommandsAndPlayerNames() throws Exception {
        run("join Bob");
        // Completion filters by prefix: "ad" matches only admin, and "un" matches three admin
        // actions, joined in the order shown.
        assertEquals(List.of("* tab: admin"), run("tab console ssp ad"));
        assertEquals(List.of("* tab: unban, unfreeze, untimeout"), run("tab console ssp admin un"));
        // After "kick" the next argument completes from player names.
        assertEquals(List.of("* tab: Bob"), run("tab console ssp admin kick B"));
    }

    @Test
    void commandStateSurvivesARestart() throws Exception {
        // Setup leaves one whitelisted player, one sign bypass, one plot armour entry, one timeout
        // and one ban, which match the counts checked after the restart.
        run("join Bob", "join Carol", "/ssp chat disable", "/ssp chat add Bob", "/ssp sign disable",
                "/ssp sign bypass Bob", "/ssp plotarmor enable Bob", "/ssp admin timeout Bob 30 min",
                "/ssp admin ban Carol 2 hour");
        restart();
        String status = String.join("\n", run("/ssp status"));
        assertTrue(status.contains("Chat: DISABLED (1 whitelisted)"), status);
        assertTrue(status.contains("Signs: DISABLED (1 bypassing)"), status);
        assertTrue(status.contains("Plot armour: 1 player(s)"), status);
        assertTrue(status.contains("Bans: 1 active") && status.contains("Timeouts: 1 active"), status);
        // Carol was banned before the restart, so her join is refused and the disconnect is the
        // first line printed.
        assertTrue(run("join Carol").get(0).startsWith("Carol: [disconnected] UNSTABLE SMP"));
    }
}
