// Stand-in for Bukkit's BukkitScheduler: runs tasks by server tick, sync on the main thread, async on a pool.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Tasks come due by tick. The thread that calls {@link #tick()} is the server's main thread; sync
 * tasks run on it, async ones on a daemon pool. Tasks may be scheduled from any thread, and a delay
 * of zero means the next tick.
 */
public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(work -> {
        Thread thread = new Thread(work, "Scheduler worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Consumer<Throwable> onError;
    /** Async tasks handed to the pool and not yet finished. */
    private final AtomicInteger runningAsync = new AtomicInteger();
    private long currentTick;

    /** onError hears of every exception a task throws; the task itself stays scheduled. */
    public BukkitScheduler(Consumer<Throwable> onError) {
        this.onError = onError;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, false, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, false, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, false, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(task, true, 0, 0);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, true, delay, Math.max(1, period));
    }

    private synchronized BukkitTask schedule(Runnable work, boolean async, long delay, long period) {
        BukkitTask task = new BukkitTask(work, async, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs what came due, in the order it was scheduled. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : tasks) {
                if (task.nextTick <= currentTick) {
                    due.add(task);
                }
            }
            for (BukkitTask task : due) {
                if (task.period > 0) {
                    task.nextTick = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            if (task.async) {
                runningAsync.incrementAndGet();
                pool.execute(() -> {
                    run(task);
                    runningAsync.decrementAndGet();
                });
            } else {
                run(task);
            }
        }
    }

    private void run(BukkitTask task) {
        try {
            task.work.run();
        } catch (Throwable t) {
            onError.accept(t);
        }
    }

    /** Waits, up to the given milliseconds, until no async task is running. */
    public void awaitAsync(long millis) throws InterruptedException {
        for (long waited = 0; runningAsync.get() > 0 && waited < millis; waited += 5) {
            Thread.sleep(5);
        }
    }

    /** Cancels every task; used when the server stops. */
    public synchronized void cancelAll() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }
}
