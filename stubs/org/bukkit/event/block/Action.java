// Stand-in for Bukkit's Action: what kind of click an interaction was.
package org.bukkit.event.block;

/** The clicks the console host makes: on a block (a sign) or into the air. */
public enum Action {
    RIGHT_CLICK_BLOCK,
    RIGHT_CLICK_AIR
}
