// Stand-in for Paper's PlayerOpenSignEvent: a sign editor is about to open for a player.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** The editor stays shut when cancelled. */
public class PlayerOpenSignEvent extends PlayerEvent implements Cancellable {

    public PlayerOpenSignEvent(Player player) {
        super(player);
    }
}
