// Stand-in for Simple Voice Chat's ServerPlayer: voice chat's wrapper of a server's player.
package de.maxhenkel.voicechat.api;

/** Wraps the platform's player object. */
public interface ServerPlayer {

    /** The platform's player, a Bukkit Player here. */
    Object getPlayer();
}
