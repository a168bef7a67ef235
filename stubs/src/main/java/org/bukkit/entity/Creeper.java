package org.bukkit.entity;

/** Stand-in for the host API: a creeper. */
public interface Creeper extends LivingEntity {
}
