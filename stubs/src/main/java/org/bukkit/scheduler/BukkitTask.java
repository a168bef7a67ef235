package org.bukkit.scheduler;

/** Stand-in for the host API: a scheduled task. */
public interface BukkitTask {
    boolean isCancelled();
    void cancel();
}
