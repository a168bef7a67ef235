package org.bukkit.entity;

/** Stand-in for the host API: a thrown egg. */
public interface Egg extends Projectile {
}
