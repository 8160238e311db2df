/*
 * Drives the chat lockdown through console lines and checks which players receive each message.
 * Every test starts with operator Alice, plain Bob and chat already disabled, so it covers only
 * what happens during a lockdown and after it is lifted.
 */
package dk.evtelor.ssp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 8 to 10: the chat lockdown, its whitelist and spy mode. */
class ChatJobsTest extends HostTest {

    /**
     * Chat is disabled as the last setup step, after both players have joined.
     */
    @BeforeEach
    void players() throws Exception {
        run("join Alice op", "join Bob", "/ssp chat disable");
    }

    @Test
    void lockdownSilencesPlayersButNotOperators() throws Exception {
        List<String> denied = run("chat Bob hi");
        assertTrue(denied.contains("Bob: You cannot speak right now."));
        // The denial reaches only Bob; Alice must receive nothing.
        assertFalse(denied.contains("Alice: <Bob> hi"));
        // Operators keep speaking during the lockdown, and Bob still receives Alice's message.
        assertTrue(run("chat Alice hello").contains("Bob: <Alice> hello"));
        run("/ssp chat enable");
        assertTrue(run("chat Bob hi").contains("Alice: <Bob> hi"));
    }

    @Test
    void whitelistLetsAPlayerSpeakUntilRemoved() throws Exception {
        run("/ssp chat add Bob");
        assertTrue(run("chat Bob hi").contains("Alice: <Bob> hi"));
        // A duplicate add produces exactly one console line and no other output.
        assertEquals(List.of("console: [SSP] Bob is already whitelisted."), run("/ssp chat add Bob"));
        run("/ssp chat remove Bob");
        assertTrue(run("chat Bob hi").contains("Bob: You cannot speak right now."));
        // A name that never joined is refused before any whitelist change.
        assertEquals(List.of("console: [SSP] No player named Zed has joined this server."), run("/ssp chat add Zed"));
    }

    @Test
    void spySeesDeniedMessagesAndNeedsAPlayer() throws Exception {
        // With no "console" prefix, the first word names the player who runs the command, so Alice
        // toggles spy for herself.
        run("Alice /ssp chat spy");
        // Bob's denied message still reaches the spy, prefixed with [spy] and his name.
        assertTrue(run("chat Bob psst").contains("Alice: [spy] Bob: psst"));
        assertEquals(List.of("console: [SSP] Spy is a per-player toggle and needs to be run in game."),
                run("/ssp chat spy"));
    }
}
