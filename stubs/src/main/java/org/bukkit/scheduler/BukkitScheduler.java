package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for the host API: runs tasks on the server's ticks, 20 a second. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    void cancelTasks(Plugin plugin);
}
