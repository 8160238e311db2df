// Stand-in for Bukkit's PlayerJoinEvent: a player has joined and spawned.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** The join message handlers leave here is broadcast; null or empty sends none. */
public class PlayerJoinEvent extends PlayerEvent {

    private String joinMessage;

    public PlayerJoinEvent(Player player, String joinMessage) {
        super(player);
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() {
        return joinMessage;
    }

    public void setJoinMessage(String joinMessage) {
        this.joinMessage = joinMessage;
    }
}
