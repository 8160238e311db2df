// Stand-in for Bukkit's Sound: the sounds the plug-in and its config name.
package org.bukkit;

/** Sounds a client can play. */
public enum Sound {
    ENTITY_CREEPER_PRIMED,
    ENTITY_FIREWORK_ROCKET_BLAST
}
