// Stand-in for Bukkit's PlayerSwapHandItemsEvent: a player swaps main and off hand.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Fired when a player swaps main and off hand. */
public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {

    public PlayerSwapHandItemsEvent(Player player) {
        super(player);
    }
}
