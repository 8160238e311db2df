// Stand-in for Bukkit's Event: the base of every event the stand-in server fires.
package org.bukkit.event;

/**
 * An event. The cancelled flag lives here so that every event declaring {@link Cancellable}
 * shares one implementation; events that do not declare it are never treated as cancellable.
 */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
