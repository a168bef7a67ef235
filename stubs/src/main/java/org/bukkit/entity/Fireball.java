package org.bukkit.entity;

/** Stand-in for the host API: a fireball. */
public interface Fireball extends Projectile {
}
