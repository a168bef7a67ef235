package org.bukkit.projectiles;

/** Stand-in for the host API: something that can shoot projectiles. */
public interface ProjectileSource {
}
