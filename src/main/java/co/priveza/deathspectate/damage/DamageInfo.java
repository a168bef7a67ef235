package co.priveza.deathspectate.damage;

import java.util.UUID;

import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Unchangeable snapshot of one damage hit, keyed later by victim; serverTick is compared against
 * DamageTracker's tick to judge its age.
 */
public final class DamageInfo {
    public final long serverTick;
    public final EntityDamageEvent.DamageCause cause;
    public final UUID damagerEntityUuid; // may be null for environment
    public final UUID shooterUuid;       // for projectiles (shooter), else null
    public final boolean shooterIsPlayer;
    public final boolean isProjectile;
    public final double distance;

    public DamageInfo(long serverTick,
                      EntityDamageEvent.DamageCause cause,
                      UUID damagerEntityUuid,
                      UUID shooterUuid,
                      boolean shooterIsPlayer,
                      boolean isProjectile,
                      double distance) {
        this.serverTick = serverTick;
        this.cause = cause;
        this.damagerEntityUuid = damagerEntityUuid;
        this.shooterUuid = shooterUuid;
        this.shooterIsPlayer = shooterIsPlayer;
        this.isProjectile = isProjectile;
        this.distance = distance;
    }
}
