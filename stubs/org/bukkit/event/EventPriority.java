// Stand-in for Bukkit's EventPriority: the order handlers run in, LOWEST first.
package org.bukkit.event;

/** Handler order; MONITOR runs last and should only observe. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
