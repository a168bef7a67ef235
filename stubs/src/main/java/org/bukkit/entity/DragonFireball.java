package org.bukkit.entity;

/** Stand-in for the host API: an ender dragon's fireball. */
public interface DragonFireball extends Fireball {
}
