// Stand-in for Bukkit's Listener: a holder of event handler methods.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods the plugin manager registers. */
public interface Listener {
}
