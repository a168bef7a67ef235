package org.bukkit.entity;

/** Stand-in for the host API: an arrow. */
public interface Arrow extends Projectile {
}
