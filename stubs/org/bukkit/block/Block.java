// Stand-in for Bukkit's Block: a block at a location, a sign or plain ground.
package org.bukkit.block;

import org.bukkit.Location;

/** One block of the stand-in world. */
public class Block {

    private final Location location;
    private final Sign sign;

    /** A sign block when sign is not null, else plain ground. */
    public Block(Location location, Sign sign) {
        this.location = location;
        this.sign = sign;
    }

    /** A copy of the block's corner position. */
    public Location getLocation() {
        return location.clone();
    }

    /** The block's state: its Sign for a sign block, else the block itself. */
    public Object getState() {
        return sign != null ? sign : this;
    }
}
