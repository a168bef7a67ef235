package org.bukkit.scheduler;

/** Stand-in for the host API: a scheduled task. */
public interface BukkitTask {
    void cancel();
}
