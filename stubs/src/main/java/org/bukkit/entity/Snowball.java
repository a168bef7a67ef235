package org.bukkit.entity;

/** Stand-in for the host API: a snowball. */
public interface Snowball extends Projectile {
}
