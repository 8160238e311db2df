// Stand-in for Bukkit's PlayerToggleFlightEvent: a player starts or stops flying.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** The flight state stays as it was when cancelled. */
public class PlayerToggleFlightEvent extends PlayerEvent implements Cancellable {

    private final boolean flying;

    public PlayerToggleFlightEvent(Player player, boolean flying) {
        super(player);
        this.flying = flying;
    }

    public boolean isFlying() {
        return flying;
    }
}
