// Stand-in for Bukkit's PlayerMoveEvent: a player moves or turns their head.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** The player ends up at getTo, which handlers may change; cancelled, they stay where they were. */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {

    private Location to;

    public PlayerMoveEvent(Player player, Location to) {
        super(player);
        this.to = to;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        this.to = to;
    }
}
