// Stand-in for Bukkit's BukkitTask: a task the scheduler holds until it is done or cancelled.
package org.bukkit.scheduler;

/** A scheduled task; period 0 runs once. */
public class BukkitTask {

    final Runnable work;
    final boolean async;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Runnable work, boolean async, long nextTick, long period) {
        this.work = work;
        this.async = async;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
