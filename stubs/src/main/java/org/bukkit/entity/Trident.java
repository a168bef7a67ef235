package org.bukkit.entity;

/** Stand-in for the host API: a thrown trident. */
public interface Trident extends Projectile {
}
