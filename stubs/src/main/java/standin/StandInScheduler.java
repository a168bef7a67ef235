package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Stand-in server: runs tasks on ticks that the server advances, 20 to a second. */
public final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin owner;
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            // As on a server, a delay below one tick still waits for the next tick.
            this.due = currentTick + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }
    }

    public long currentTick() {
        return currentTick;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A server treats a period below -1 as no repeat; here every period below 1 repeats each
        // tick.
        return add(plugin, task, delay, Math.max(1, period));
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable body, long delay, long period) {
        // A server throws IllegalPluginAccessException here, and IllegalArgumentException for a
        // null plug-in; this stub throws IllegalStateException for both.
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, body, delay, period);
        tasks.add(t);
        return t;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> { if (t.owner == plugin) t.cancelled = true; });
    }

    /** Advances one tick and runs every task due on it, in the order they were scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.due <= currentTick) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.body.run();
            } catch (Throwable e) {
                Logger.getLogger("").log(Level.WARNING, "Task #" + t.id + " of " + t.owner.getName() + " threw", e);
            }
            if (t.period > 0) t.due = currentTick + t.period; else t.cancelled = true;
        }
    }
}
