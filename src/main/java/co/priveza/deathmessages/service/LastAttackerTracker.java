/*
 * Keeps, per victim UUID, the most recent entity attacker and the most recent vehicle hit in two
 * concurrent maps, each new entry replacing the previous one for that victim. record turns a
 * damage event plus an attacker the caller has already resolved into a LastAttacker snapshot,
 * recordVehicleHit stores a ready-made VehicleHit, the getters read entries back without any age
 * check, and clear drops both entries for a victim. The shared Settings decides whether display
 * names or account names are stored.
 */
package co.priveza.deathmessages.service;

import co.priveza.deathmessages.model.LastAttacker;
import co.priveza.deathmessages.model.VehicleHit;
import co.priveza.deathmessages.util.Text;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public final class LastAttackerTracker {
  private final Map<UUID, LastAttacker> lastAttackerByVictim = new ConcurrentHashMap<>();
  private final Map<UUID, VehicleHit> lastVehicleHitByVictim = new ConcurrentHashMap<>();
  private final Settings settings;

  public LastAttackerTracker(Settings settings) {
    this.settings = settings;
  }

  public void clear(UUID victimUuid) {
    lastAttackerByVictim.remove(victimUuid);
    lastVehicleHitByVictim.remove(victimUuid);
  }

  /**
   * Returns the stored snapshot however old its timestamp is, or null when nothing was recorded or
   * it was cleared.
   */
  public LastAttacker get(UUID victimUuid) {
    return lastAttackerByVictim.get(victimUuid);
  }

  public void recordVehicleHit(UUID victimUuid, VehicleHit hit) {
    // ConcurrentHashMap rejects null keys and values, so without this guard a null would throw
    // instead of being ignored.
    if (victimUuid == null || hit == null) {
      return;
    }
    lastVehicleHitByVictim.put(victimUuid, hit);
  }

  public VehicleHit getVehicleHit(UUID victimUuid) {
    return lastVehicleHitByVictim.get(victimUuid);
  }

  /**
   * Non-player victims, a null attacker and non-living attackers return early, leaving any earlier
   * record for the victim in place.
   */
  public void record(EntityDamageByEntityEvent event, Entity resolvedAttacker) {
    if (!(event.getEntity() instanceof Player)) return;
    Player victim = (Player) event.getEntity();
    if (resolvedAttacker == null) return;
    if (!(resolvedAttacker instanceof Player) && !(resolvedAttacker instanceof LivingEntity)) return;

    boolean attackerIsPlayer = resolvedAttacker instanceof Player;
    // Only a Player carrying "NPC" metadata counts as an NPC; mob attackers always get false here.
    boolean attackerIsNpc = attackerIsPlayer && isCitizensNpc((Player) resolvedAttacker);

    // Mob attackers get a null UUID and an empty name; their identity travels in mobKey and the
    // custom name instead.
    UUID attackerUuid = attackerIsPlayer ? ((Player) resolvedAttacker).getUniqueId() : null;
    String attackerName = attackerIsPlayer ? resolvePlayerName((Player) resolvedAttacker) : "";

    String mobKey = "";
    String mobCustomName = "";
    if (!attackerIsPlayer && resolvedAttacker instanceof LivingEntity) {
      LivingEntity le = (LivingEntity) resolvedAttacker;
      mobKey = MobKeyResolver.toBaseKey(le);
      mobCustomName = le.getCustomName() == null ? "" : le.getCustomName();
    }

    String weaponName = "";
    if (attackerIsPlayer) {
      org.bukkit.inventory.PlayerInventory inv = ((Player) resolvedAttacker).getInventory();
      // The main-hand item names the weapon only for direct or sweep attacks; for any other cause
      // weaponName stays empty, so hasWeapon later reports false.
      if (isHeldWeaponRelevant(event)) {
        weaponName = Text.itemName(inv.getItemInMainHand(), "");
      }
    }

    // put overwrites, so only the latest qualifying hit per victim survives, stamped with the
    // current wall-clock time.
    lastAttackerByVictim.put(
        victim.getUniqueId(),
        new LastAttacker(
            System.currentTimeMillis(),
            attackerUuid,
            attackerName,
            attackerIsPlayer,
            attackerIsNpc,
            mobKey,
            mobCustomName,
            weaponName
        )
    );
  }

  private boolean isHeldWeaponRelevant(EntityDamageByEntityEvent event) {
    if (event == null || event.getCause() == null) return false;
    return event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK
        || event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK;
  }

  private String resolvePlayerName(Player p) {
    return settings.useDisplayNames ? p.getDisplayName() : p.getName();
  }

  /**
   * Any Throwable from the metadata lookup is treated as "not an NPC", so a failing check never
   * stops the hit from being recorded.
   */
  private boolean isCitizensNpc(Player player) {
    try {
      return player.hasMetadata("NPC");
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Returns null for a null UUID, and Bukkit.getPlayer returns null when that player is not
   * online.
   */
  public org.bukkit.entity.Player findOnlinePlayer(java.util.UUID uuid) {
    if (uuid == null) return null;
    return org.bukkit.Bukkit.getPlayer(uuid);
  }
}
