package co.priveza.deathspectate.core;

import co.priveza.deathspectate.damage.DamageInfo;
import co.priveza.deathspectate.model.DeathProfileKey;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

public final class DeathClassifier {

    private DeathClassifier() {}

    /**
     * Picks a profile key from the last tracked damage, or from the last damage event when there
     * is no record or it has no cause. Environmental causes are checked before attacker data.
     */
    public static DeathProfileKey classify(Player victim, DamageInfo last, EntityDamageEvent lastDamageEvent) {
        // Try structured last record
        EntityDamageEvent.DamageCause cause = null;
        if (last != null && last.cause != null) {
            cause = last.cause;
        } else if (lastDamageEvent != null) {
            cause = lastDamageEvent.getCause();
        }

        if (cause == EntityDamageEvent.DamageCause.VOID) return DeathProfileKey.VOID;
        if (cause == EntityDamageEvent.DamageCause.DROWNING) return DeathProfileKey.DROWN;
        if (cause == EntityDamageEvent.DamageCause.FALL) return DeathProfileKey.FALL;
        if (cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION || cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) {
            return DeathProfileKey.EXPLOSION;
        }

        // A projectile with no player shooter counts as a mob projectile even when no shooter is
        // known.
        if (last != null) {
            if (last.isProjectile) {
                if (last.attackerIsPlayer) return DeathProfileKey.PVP_PROJECTILE;
                if (last.attackerUuid != null) return DeathProfileKey.MOB_PROJECTILE; // is mob shooter
                return DeathProfileKey.MOB_PROJECTILE; // fallback
            }
            if (last.attackerIsPlayer) return DeathProfileKey.PVP_MELEE;
            // Any non-player attacker counts as mob
            if (last.attackerUuid != null) return DeathProfileKey.MOB_MELEE;
        }

        // Fall back to Bukkit killer if any
        if (victim != null) {
            // Used only when the damage record names no attacker, so a recorded mob kill is never
            // turned into PvP here.
            if (victim.getKiller() != null) return DeathProfileKey.PVP_MELEE;
        }

        return DeathProfileKey.DEFAULT;
    }
}
