package org.bukkit.event;

/** Stand-in for the host API: the order listeners run in, LOWEST first and MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
