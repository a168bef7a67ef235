/*
 * Immutable record of the last hit a player took: the server tick it happened on, its cause, the
 * entity that dealt it and the attacker behind it. DamageTracker stores one per player and uses
 * serverTick to judge its age.
 */
package co.priveza.deathspectate.damage;

import java.util.UUID;

import org.bukkit.event.entity.EntityDamageEvent;

public final class DamageInfo {
    /**
     * Compared with DamageTracker's current tick; a record stamped later than that tick is treated
     * as stale.
     */
    public final long serverTick;
    public final EntityDamageEvent.DamageCause cause;
    public final UUID damagerEntityUuid; // may be null for environment
    public final UUID attackerUuid;      // the shooter for projectiles, else the damager
    public final boolean attackerIsPlayer;
    public final boolean isProjectile;
    public final double distance;

    public DamageInfo(long serverTick,
                      EntityDamageEvent.DamageCause cause,
                      UUID damagerEntityUuid,
                      UUID attackerUuid,
                      boolean attackerIsPlayer,
                      boolean isProjectile,
                      double distance) {
        this.serverTick = serverTick;
        this.cause = cause;
        this.damagerEntityUuid = damagerEntityUuid;
        this.attackerUuid = attackerUuid;
        this.attackerIsPlayer = attackerIsPlayer;
        this.isProjectile = isProjectile;
        this.distance = distance;
    }
}
