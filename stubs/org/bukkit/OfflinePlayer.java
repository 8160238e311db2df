// Stand-in for Bukkit's OfflinePlayer: a player the server knows, online or not.
package org.bukkit;

import java.util.UUID;

/** A player record, which the server keeps for everyone who has joined. */
public interface OfflinePlayer {

    UUID getUniqueId();

    /** The last known name, or null when the server never saw this player. */
    String getName();

    boolean hasPlayedBefore();
}
