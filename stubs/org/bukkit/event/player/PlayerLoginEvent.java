// Stand-in for Bukkit's PlayerLoginEvent: the synchronous login, with the Player made but not yet joined.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A login that a handler may refuse with a kick screen. */
public class PlayerLoginEvent extends PlayerEvent {

    /** The outcome of the login. */
    public enum Result {
        ALLOWED,
        KICK_BANNED
    }

    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player) {
        super(player);
    }

    public Result getResult() {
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
