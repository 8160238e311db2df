/*
 * Checks the sign lockdown: disabling signs closes open editors, refuses new sign clicks and,
 * depending on wipe-hacked-updates, either blanks or keeps the text when a locked player still
 * sends an update. The tests then cover the per-player bypass and the sign command's error
 * replies. A sign's text is read from the host's "reads:" report, with its four lines separated by
 * " | ".
 */
package dk.evtelor.ssp;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 11 and 12: the sign lockdown and its bypass, and the sign command's errors. */
class SignJobsTest extends HostTest {

    /**
     * The refusal text Bob receives each time the lockdown stops him.
     */
    private static final String DENIED = "Bob: You cannot write on signs right now.";

    @BeforeEach
    void players() throws Exception {
        run("join Alice op", "join Bob");
    }

    @Test
    void lockdownClosesEditorsRefusesAndBlanksOrKeepsTheTextUntilEnabled() throws Exception {
        run("sign Bob");
        // An editor that is already open is closed the moment the lockdown starts.
        assertTrue(run("/ssp sign disable").contains("Bob: [sign editor closed]"));
        assertNull(player("Bob").getSignEditor());
        assertTrue(run("sign Bob").containsAll(List.of(DENIED, "* Bob's click on the sign was cancelled")));
        // A text update sent without an open editor is still handled, and with wiping on the sign
        // ends up with four empty lines.
        assertTrue(String.join("\n", run("write Bob a|b")).contains("reads:  |  |  | "));
        // Alice is an operator and can still write during the lockdown.
        assertTrue(String.join("\n", run("sign Alice", "write Alice x|y")).contains("reads: x | y |  | "));
        Path config = root.toPath().resolve("plugins/SSP/config.yml");
        // With wiping off, Bob's update is cancelled and the sign keeps Alice's x and y.
        Files.writeString(config, Files.readString(config).replace("wipe-hacked-updates: true", "wipe-hacked-updates: false"));
        run("/ssp reload");
        List<String> kept = run("write Bob new|text");
        assertTrue(kept.containsAll(List.of(DENIED, "* Bob's sign text was cancelled")));
        assertTrue(String.join("\n", kept).contains("reads: x | y |  | "));
        run("/ssp sign enable");
        assertTrue(run("sign Bob").contains("Bob: [sign editor open]"));
        assertTrue(String.join("\n", run("write Bob c|d")).contains("reads: c | d |  | "));
    }

    @Test
    void bypassLetsAPlayerWriteUntilRemoved() throws Exception {
        run("/ssp sign disable");
        // Bypass lets Bob open the editor and write while the lockdown stays on.
        assertTrue(run("/ssp sign bypass Bob").contains("console: [SSP] Bob can now write on signs during a lockdown."));
        assertTrue(run("sign Bob").contains("Bob: [sign editor open]"));
        assertTrue(String.join("\n", run("write Bob c|d")).contains("reads: c | d |  | "));
        assertTrue(run("/ssp sign remove Bob").contains("console: [SSP] Bob no longer bypasses the sign lockdown."));
        // Removing the bypass brings back the refusal straight away.
        assertTrue(run("sign Bob").contains(DENIED));
    }

    @Test
    void signCommandRejectsUnknownNamesRepeatsAndMissingArguments() throws Exception {
        assertTrue(run("/ssp sign bypass Zed").contains("console: [SSP] No player named Zed has joined this server."));
        // Removing a player who is not on the list is refused with its own message.
        assertTrue(run("/ssp sign remove Bob").contains("console: [SSP] Bob was not on the sign bypass list."));
        run("/ssp sign bypass Bob");
        assertTrue(run("/ssp sign bypass Bob").contains("console: [SSP] Bob already bypasses the sign lockdown."));
        assertTrue(run("/ssp sign bypass").contains("console: [SSP] Usage: /ssp sign bypass <@user>"));
        // An unknown sign action prints the list of valid actions.
        assertTrue(run("/ssp sign lock").contains("console: [SSP] Usage: /ssp sign <enable|disable|bypass|remove>"));
    }
}
