/*
 * Feeds the attacker tracker from two damage paths. Damage from one entity to another is recorded
 * with the attacker traced back to the responsible entity: a TNT source, a projectile shooter, or
 * the damage source's causing entity. Entity-less CUSTOM damage to a player, when the vehicle
 * integration is enabled, is checked as a vehicle run-over through the bridge and recorded as a
 * vehicle hit. Both handlers run at MONITOR and skip cancelled events, so they see the final
 * outcome without changing it.
 */
package co.priveza.deathmessages.listener;

import co.priveza.deathmessages.integration.VehicleMcBridge;
import co.priveza.deathmessages.model.VehicleHit;
import co.priveza.deathmessages.service.LastAttackerTracker;
import co.priveza.deathmessages.service.Settings;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class DamageListener implements Listener {

    private final LastAttackerTracker tracker;
    private final Settings settings;

    public DamageListener(LastAttackerTracker tracker, Settings settings) {
        this.tracker = tracker;
        this.settings = settings;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        Entity attacker = resolveAttacker(e);
        // The resolved attacker may be null, and it is passed to the tracker as is.
        tracker.record(e, attacker);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCustomDamage(EntityDamageEvent e) {
        if (!settings.vehicleMcIntegrationEnabled) {
            return;
        }
        // EntityDamageByEntityEvent is a subclass, so this handler also receives those events;
        // skipping them avoids handling them twice.
        if (e instanceof EntityDamageByEntityEvent) {
            return;
        }
        if (e.getCause() != EntityDamageEvent.DamageCause.CUSTOM) {
            return;
        }
        if (!(e.getEntity() instanceof Player victim)) {
            return;
        }
        // Damage fully absorbed to zero or below is not treated as a run-over.
        if (e.getFinalDamage() <= 0.0D) {
            return;
        }

        VehicleHit hit = VehicleMcBridge.resolveRunOver(
            victim,
            settings.vehicleMcAttributionRadiusBlocks,
            settings.vehicleMcAttributionMinSpeedBlocksPerTick
        );
        if (hit == null) {
            return;
        }

        tracker.recordVehicleHit(victim.getUniqueId(), hit);
    }

    /**
     * The order sets precedence: TNT source, then projectile shooter, then the damage source's
     * causing entity, then the shooter of a direct projectile. A TNT with no source falls through
     * to the later checks.
     */
    private Entity resolveAttacker(EntityDamageByEntityEvent e) {
        if (e == null) {
            return null;
        }

        Entity damager = e.getDamager();
        if (damager == null) {
            return null;
        }

        if (damager instanceof TNTPrimed tnt) {
            Entity src = tnt.getSource();
            if (src != null) {
                return src;
            }
        }

        if (damager instanceof Projectile p) {
            ProjectileSource src = p.getShooter();
            if (src instanceof Entity ent) {
                return ent;
            }
        }

        // Any Throwable from the damage-source calls falls back to the raw damager.
        try {
            DamageSource source = e.getDamageSource();
            if (source == null) {
                return damager;
            }

            Entity causing = source.getCausingEntity();
            if (causing != null) {
                return causing;
            }

            Entity direct = source.getDirectEntity();
            if (direct instanceof Projectile proj) {
                ProjectileSource src = proj.getShooter();
                if (src instanceof Entity ent) {
                    return ent;
                }
            }

            // A direct entity that is not a projectile with an entity shooter is returned itself;
            // with no direct entity, the raw damager is returned.
            return direct == null ? damager : direct;
        } catch (Throwable ignored) {
            return damager;
        }
    }
}
