/*
 * Records damage that players take and turns each player death into a spectate session that starts
 * after respawn. Damage from entities is stored per victim in the damage tracker. On death, the
 * recent record, the classified profile key and a copy of the death location are queued in the
 * session manager, and the tracker entry is cleared. On respawn, the queued death is consumed, a
 * respawn point is chosen, and the session starts one tick later. Quitting during a locked or
 * pending session ends it and flags the player, who is sent to spawn in survival on the next join.
 */
package co.priveza.deathspectate;

import co.priveza.deathspectate.core.DeathClassifier;
import co.priveza.deathspectate.damage.DamageInfo;
import co.priveza.deathspectate.damage.DamageTracker;
import co.priveza.deathspectate.model.DeathProfileKey;
import co.priveza.deathspectate.session.DeathContext;
import co.priveza.deathspectate.session.SessionManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public final class DeathSpectateListener implements Listener {

	private final DeathSpectateModule module;
	private final SessionManager sessionManager;
	private final DamageTracker damageTracker;

	public DeathSpectateListener(DeathSpectateModule module, SessionManager sessionManager, DamageTracker damageTracker) {
		this.module = module;
		this.sessionManager = sessionManager;
		this.damageTracker = damageTracker;
	}

	/**
	 * MONITOR with ignoreCancelled records only damage that went through, without changing the
	 * event; victims that are not players are ignored.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onDamageByEntity(EntityDamageByEntityEvent event) {
		if (!(event.getEntity() instanceof Player victim)) return;

		long tick = damageTracker.getCurrentTick();
		EntityDamageEvent.DamageCause cause = event.getCause();

		Entity damager = event.getDamager();
		UUID damagerUuid = damager.getUniqueId();
		UUID attackerUuid = null;
		boolean attackerIsPlayer = false;
		boolean isProjectile = false;
		double distance = 0.0;

		// For a projectile the attacker is its shooter; if the shooter is not an entity (a
		// dispenser, say), attackerUuid stays null and distance stays 0.
		if (damager instanceof Projectile proj) {
			isProjectile = true;
			Object shooter = proj.getShooter();
			if (shooter instanceof Entity shooterEnt) {
				attackerUuid = shooterEnt.getUniqueId();
				attackerIsPlayer = shooterEnt instanceof Player;
				// A shooter in another world has no distance to the victim; it stays 0.
				if (shooterEnt.getWorld().equals(victim.getWorld())) distance = shooterEnt.getLocation().distance(victim.getLocation());
			}
		} else {
			// For direct hits the damager is the attacker, so the damager and attacker UUIDs are
			// the same.
			attackerUuid = damagerUuid;
			attackerIsPlayer = damager instanceof Player;
			distance = damager.getLocation().distance(victim.getLocation());
		}

		DamageInfo info = new DamageInfo(tick, cause, damagerUuid, attackerUuid, attackerIsPlayer, isProjectile, distance);
		damageTracker.record(victim.getUniqueId(), info);
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPlayerDeath(PlayerDeathEvent event) {
		Player victim = event.getEntity();
		UUID id = victim.getUniqueId();

		// Asks the tracker for recent damage with an 80-tick window; that record and the last
		// damage cause together decide the profile key.
		DamageInfo info = damageTracker.getRecent(id, 80L);
		DeathProfileKey key = DeathClassifier.classify(victim, info, victim.getLastDamageCause());
		// Cloned so that later changes to the returned location cannot alter the queued copy.
		Location deathLoc = victim.getLocation().clone();

		sessionManager.queueDeath(victim, deathLoc, key, info);
		// Cleared after queueing, so damage from this life is not matched to a later death.
		damageTracker.clear(id);
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onRespawn(PlayerRespawnEvent event) {
		Player p = event.getPlayer();
		UUID id = p.getUniqueId();
		if (!sessionManager.hasPending(id)) return;

		SessionManager.PendingDeath pd = sessionManager.consumePending(id);
		// The null check still guards the case where consuming returns nothing despite the earlier
		// check.
		if (pd == null) return;

		Location spawn = sessionManager.getSpawnLocation();
		Location respawnLoc;

		// For a void death with a spawn set, the pending death is rebuilt with the spawn location
		// and yaw as its death location, keeping the killer and distance data.
		if (pd.ctx.profileKey == DeathProfileKey.VOID && spawn != null) {
			respawnLoc = spawn.clone();
			pd = new SessionManager.PendingDeath(
				new DeathContext(pd.ctx.profileKey, spawn.clone(), spawn.getYaw(),
					pd.ctx.killerUuid, pd.ctx.killerIsPlayer, pd.ctx.isProjectile, pd.ctx.distance),
				pd.profile
			);
		} else {
			respawnLoc = safeRespawn(pd.ctx.deathLocation, spawn);
		}
		// When both the death location and the spawn are null, the event's own respawn location is
		// kept.
		if (respawnLoc != null) {
			event.setRespawnLocation(respawnLoc);
		}

		// A final copy is needed because pd may be reassigned and the lambda can only capture
		// effectively final variables.
		final SessionManager.PendingDeath pending = pd;
		// Delayed one tick so the session starts once the player is at the respawn location.
		Bukkit.getScheduler().runTaskLater(module.owningPlugin(), () -> {
			sessionManager.startSession(id, pending);
		}, 1L);
	}

	/**
	 * Returns the fallback if the death location or its world is null; otherwise returns a copy
	 * whose Y is kept inside the world's height limits.
	 */
	private Location safeRespawn(Location deathLoc, Location fallback) {
		if (deathLoc == null) return fallback;
		if (deathLoc.getWorld() == null) return fallback;

		Location l = deathLoc.clone();
		int minY = l.getWorld().getMinHeight();
		// Clamps Y to minHeight+2..maxHeight-2, e.g. Y -70 with minHeight -64 becomes -62 and Y 330
		// with maxHeight 320 becomes 318.
		if (l.getY() < minY + 2) l.setY(minY + 2);
		if (l.getY() > l.getWorld().getMaxHeight() - 2) l.setY(l.getWorld().getMaxHeight() - 2);
		return l;
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		Player p = event.getPlayer();
		UUID id = p.getUniqueId();
		// Ends the session at once and flags the player for a forced spawn on the next join.
		if (sessionManager.isLocked(id) || sessionManager.hasPending(id)) {
			sessionManager.endSessionNow(id);
			sessionManager.markForceSpawn(id);
		}
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		Player p = event.getPlayer();
		UUID id = p.getUniqueId();
		if (!sessionManager.isForceSpawn(id)) return;

		// One tick after join, teleports to spawn if one is set and switches to survival; the flag
		// is cleared even when there is no spawn.
		Bukkit.getScheduler().runTaskLater(module.owningPlugin(), () -> {
			Location spawn = sessionManager.getSpawnLocation();
			if (spawn != null) p.teleport(spawn);
			p.setGameMode(GameMode.SURVIVAL);
			sessionManager.clearForceSpawn(id);
		}, 1L);
	}
}
