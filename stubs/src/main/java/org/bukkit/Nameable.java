package org.bukkit;

/** Stand-in for the host API: something that can carry a custom name. */
public interface Nameable {
    String getCustomName();
}
