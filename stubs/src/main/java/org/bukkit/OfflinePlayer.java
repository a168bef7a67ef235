package org.bukkit;

/** Stand-in for the host API: a player who may or may not be online. */
public interface OfflinePlayer {
    String getName();

    boolean isOnline();
}
