// Stand-in for Bukkit's EventExecutor: hands an event to a listener registered by code.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Runs one registered handler for an event. */
public interface EventExecutor {

    void execute(Listener listener, Event event) throws Exception;
}
