/*
 * Sends microphone packets through "speak" and checks whether voice chat passed or cancelled each
 * one: by default Bob needs ssp.voice, a timeout silences him even with it, and the op Alice stays
 * audible through one. Setting require-permission to false lets everyone speak, and without the
 * voice plugin the gate reports idle.
 */
package dk.evtelor.ssp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ConsoleHost;

/** Job 45: the voice gate through the voice chat stand-in. */
class VoiceJobTest extends HostTest {

    @Test
    void gateFollowsAdminThenTimeoutThenPermission() throws Exception {
        run("join Alice op", "join Bob");
        assertTrue(run("/ssp status").contains("console: Voice gate: hooked into Simple Voice Chat"));
        assertEquals(List.of("[voicechat] Bob's microphone packet was cancelled"), run("speak Bob"));
        run("perm Bob ssp.voice true");
        assertEquals(List.of("[voicechat] Bob's microphone packet went out"), run("speak Bob"));
        // A timeout overrides the permission granted just before, so Bob is cancelled again.
        run("/ssp admin timeout Bob 5 min");
        assertEquals(List.of("[voicechat] Bob's microphone packet was cancelled"), run("speak Bob"));
        run("/ssp admin timeout Alice 5 min");
        assertEquals(List.of("[voicechat] Alice's microphone packet went out"), run("speak Alice"));
    }

    @Test
    void everyoneSpeaksWithoutTheRequirement() throws Exception {
        Path config = root.toPath().resolve("plugins/SSP/config.yml");
        // If the exact text "require-permission: true" is absent, replace changes nothing and the
        // test fails.
        Files.writeString(config, Files.readString(config).replace("require-permission: true", "require-permission: false"));
        // Bob joins after the reload, so the new setting is in force for him.
        run("/ssp reload", "join Bob");
        assertEquals(List.of("[voicechat] Bob's microphone packet went out"), run("speak Bob"));
    }

    @Test
    void gateIsIdleWithoutVoiceChat() throws Exception {
        host.stop();
        // A fresh host over the same root that prints nowhere; with these flags, status reports
        // the voice plugin absent.
        host = new ConsoleHost(root, line -> { }, false, false);
        assertTrue(run("/ssp status").contains("console: Voice gate: idle (plugin absent)"));
    }
}
