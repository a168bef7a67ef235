/*
 * Captures what a session needs to know about a death: profile key, death location and facing,
 * plus attacker details copied from a DamageInfo.
 */
package co.priveza.deathspectate.session;

import co.priveza.deathspectate.damage.DamageInfo;
import co.priveza.deathspectate.model.DeathProfileKey;

import java.util.UUID;

import org.bukkit.Location;

/**
 * Immutable death context captured at the death instant.
 */
public final class DeathContext {
    public final DeathProfileKey profileKey;
    /**
     * Stored as given; SessionManager.queueDeath passes a clone, so later moves of the player do
     * not change it.
     */
    public final Location deathLocation;
    public final float deathYaw;

    public final UUID killerUuid;
    public final boolean killerIsPlayer;
    public final boolean isProjectile;
    public final double distance;

    public DeathContext(DeathProfileKey profileKey, Location deathLocation, float deathYaw,
                        UUID killerUuid, boolean killerIsPlayer, boolean isProjectile, double distance) {
        this.profileKey = profileKey;
        this.deathLocation = deathLocation;
        this.deathYaw = deathYaw;
        this.killerUuid = killerUuid;
        this.killerIsPlayer = killerIsPlayer;
        this.isProjectile = isProjectile;
        this.distance = distance;
    }

    /**
     * A null info still yields a usable context, with no killer, both flags false and distance 0.
     */
    public static DeathContext from(DeathProfileKey key, Location deathLoc, DamageInfo info) {
        UUID killer = info == null ? null : info.attackerUuid;
        boolean isPlayer = info != null && info.attackerIsPlayer;
        boolean proj = info != null && info.isProjectile;
        double dist = info == null ? 0.0 : info.distance;

        // The yaw is read from the location, and becomes 0 when there is no location.
        float yaw = deathLoc == null ? 0f : deathLoc.getYaw();

        return new DeathContext(key, deathLoc, yaw, killer, isPlayer, proj, dist);
    }
}
