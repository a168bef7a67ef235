package org.bukkit.entity;

/** Stand-in for the host API: lit TNT. */
public interface TNTPrimed extends Entity {
    /** Whoever lit it, or null. */
    Entity getSource();
}
