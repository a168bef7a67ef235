package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for the host API: a scheduled task. */
public interface BukkitTask {
    int getTaskId();
    Plugin getOwner();
    boolean isCancelled();
    void cancel();
}
