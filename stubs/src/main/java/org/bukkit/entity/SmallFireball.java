package org.bukkit.entity;

/** Stand-in for the host API: a small fireball (blaze). */
public interface SmallFireball extends Fireball {
}
