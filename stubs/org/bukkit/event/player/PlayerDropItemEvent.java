// Stand-in for Bukkit's PlayerDropItemEvent: a player drops the item in hand.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Fired when a player drops the item in hand. */
public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {

    public PlayerDropItemEvent(Player player) {
        super(player);
    }
}
