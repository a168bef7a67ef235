package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Stand-in for the host API: an entity is about to take damage. No armour: final damage = damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final DamageCause cause;
    private final DamageSource damageSource;
    private double damage;
    private boolean cancelled;

    /** Environmental damage: the source has no entities. */
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        this(damagee, cause, null, damage);
    }

    /** Damage by an entity: the source's direct entity is the damager, its causing entity whoever is behind it. */
    protected EntityDamageEvent(Entity damagee, DamageCause cause, Entity damager, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
        this.damageSource = new Source(responsible(damager), damager);
    }

    /** The shooter of a projectile or the igniter of TNT, else the damager itself. */
    private static Entity responsible(Entity damager) {
        if (damager instanceof Projectile p) return p.getShooter() instanceof Entity shooter ? shooter : null;
        if (damager instanceof TNTPrimed tnt) return tnt.getSource();
        return damager;
    }

    public DamageCause getCause() {
        return cause;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    /**
     * This stub returns the base damage, while Bukkit's subtracts armour, resistance and the other
     * modifiers.
     */
    public double getFinalDamage() {
        return damage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    private record Source(Entity causing, Entity direct) implements DamageSource {
        @Override
        public Entity getCausingEntity() {
            return causing;
        }

        @Override
        public Entity getDirectEntity() {
            return direct;
        }
    }

    /** Why an entity was damaged (the 1.21 list). */
    public enum DamageCause {
        KILL, WORLD_BORDER, CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE,
        FIRE_TICK, MELTING, LAVA, DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, SUICIDE, STARVATION,
        POISON, MAGIC, WITHER, FALLING_BLOCK, THORNS, DRAGON_BREATH, CUSTOM, FLY_INTO_WALL, HOT_FLOOR, CAMPFIRE,
        CRAMMING, DRYOUT, FREEZE, SONIC_BOOM
    }
}
