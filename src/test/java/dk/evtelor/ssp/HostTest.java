package dk.evtelor.ssp;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleHost;

/**
 * Runs SSP the way the start command does: the console host, the stand-in server, the voice chat
 * stand-in and SSP loaded from its own plugin.yml, in a fresh folder per test.
 */
abstract class HostTest {

    @TempDir
    File root;

    ConsoleHost host;

    @BeforeEach
    void start() throws Exception {
        host = new ConsoleHost(root, line -> { }, true, false);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** Runs console lines, one server tick after each, and returns what was printed meanwhile. */
    List<String> run(String... lines) throws InterruptedException {
        int from = host.server().lines().size();
        for (String line : lines) {
            host.execute(line);
            host.tick(1);
        }
        List<String> all = host.server().lines();
        return all.subList(from, all.size());
    }

    /** Stops the server and starts a new one on the same folder. */
    void restart() throws Exception {
        host.stop();
        host = new ConsoleHost(root, line -> { }, true, false);
    }

    Player player(String name) {
        return host.server().getPlayerExact(name);
    }
}
