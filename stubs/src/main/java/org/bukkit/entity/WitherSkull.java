package org.bukkit.entity;

/** Stand-in for the host API: a wither skull. */
public interface WitherSkull extends Fireball {
}
