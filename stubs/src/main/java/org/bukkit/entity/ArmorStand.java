package org.bukkit.entity;

/** Stand-in for the host API: an armour stand (corpse plug-ins use them as bodies). */
public interface ArmorStand extends LivingEntity {
}
