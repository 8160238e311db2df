// Stand-in for Bukkit's Cancellable: an event a handler may cancel.
package org.bukkit.event;

/** An event whose outcome the server skips once a handler cancels it. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
