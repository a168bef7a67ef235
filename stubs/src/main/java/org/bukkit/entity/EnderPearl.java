package org.bukkit.entity;

/** Stand-in for the host API: a thrown ender pearl. */
public interface EnderPearl extends Projectile {
}
