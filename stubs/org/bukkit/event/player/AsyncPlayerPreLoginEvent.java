// Stand-in for Bukkit's AsyncPlayerPreLoginEvent: a connecting player before the server has a Player.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

/** A login that a handler may refuse with a kick screen. */
public class AsyncPlayerPreLoginEvent extends Event {

    /** The outcome of the pre-login. */
    public enum Result {
        ALLOWED,
        KICK_BANNED
    }

    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
