package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Stand-in for the host API: an entity is damaged by another (a melee attacker, a projectile, a
 * creeper or TNT). It has no HandlerList of its own, so EntityDamageEvent listeners get it too.
 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damager, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
