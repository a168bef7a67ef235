package co.priveza.deathmessages.integration;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;

/**
 * Reads the weapon data the Duckshot gun plugin leaves as Bukkit metadata. There is no compile
 * or load dependency on Duckshot: without it the keys are simply absent and every lookup returns
 * null.
 *
 * <p>Keys on the entity that hit (Duckshot's projectile, or the shooter itself), read with
 * {@code asString()}: {@code duckshot_weapon_id} (e.g. {@code m136}), {@code duckshot_weapon_type}
 * (e.g. {@code EXPLOSIVE}), {@code duckshot_weapon_name} (colour codes allowed),
 * {@code duckshot_weapon_lore} (lines joined with '|'), {@code duckshot_shooter_name} and
 * {@code duckshot_shooter_uuid}.
 *
 * <p>The last hit recorded on the victim uses the same names with {@value #LAST_HIT_PREFIX} in
 * place of {@value #HIT_PREFIX}, plus {@code duckshot_last_hit_time}, the epoch milliseconds of
 * that hit read with {@code asLong()}. The victim's record is not aged out here:
 * DeathMessageBuilder drops it when a newer, different attacker was tracked.
 */
public final class DuckshotBridge {

    /**
     * Both prefixes are joined to the key suffixes below. Changing either stops every lookup from
     * matching the keys Duckshot writes.
     */
    public static final String HIT_PREFIX = "duckshot_";
    public static final String LAST_HIT_PREFIX = "duckshot_last_hit_";

    private DuckshotBridge() {
    }

    /**
     * Lookup that may also use the hit recorded on the victim; environmental deaths call this with
     * only a victim, since they have no damager to read.
     */
    public static HitInfo resolve(Entity damager, Entity killer, Player victim) {
        // Victim attribution is on here. A direct hit should use the four-argument form with
        // false, since the victim's record may belong to an earlier shot.
        return resolve(damager, killer, victim, true);
    }

    /**
     * Tries the damager (projectile) first, because it carries the weapon that actually fired,
     * then the killer. The victim's recorded last hit is used only when allowVictimAttribution is
     * true: for a direct hit it could belong to an earlier, unrelated shot. Any argument may be
     * null; null is returned when no source names a weapon.
     */
    public static HitInfo resolve(Entity damager, Entity killer, Player victim, boolean allowVictimAttribution) {
        // Data on the hitting entity describes the hit in progress, so it has no timestamp (0).
        HitInfo hit = build(damager, HIT_PREFIX, 0L);
        // This runs only when the damager named no weapon, so a projectile's own data always wins
        // over the shooter's.
        if (hit == null) hit = build(killer, HIT_PREFIX, 0L);
        // Returns as soon as the damager or killer names a weapon. The victim is read only when
        // both gave null and attribution is allowed.
        if (hit != null || !allowVictimAttribution || victim == null) return hit;

        // A missing time entry gives 0, which HitInfo treats as unknown rather than as the epoch.
        MetadataValue time = latest(victim, LAST_HIT_PREFIX + "time");
        return build(victim, LAST_HIT_PREFIX, time == null ? 0L : time.asLong());
    }

    private static HitInfo build(Metadatable holder, String prefix, long timestampMillis) {
        if (holder == null) return null;
        String weaponId = read(holder, prefix + "weapon_id");
        String weaponName = read(holder, prefix + "weapon_name");
        // Without an id or a name there is nothing to show or to pick message keys by.
        if (weaponId == null && weaponName == null) return null;

        // Type, lore and shooter fields are optional and stay null when absent or blank.
        return new HitInfo(weaponId, read(holder, prefix + "weapon_type"), weaponName,
                read(holder, prefix + "weapon_lore"), read(holder, prefix + "shooter_name"),
                read(holder, prefix + "shooter_uuid"), timestampMillis);
    }

    /** The latest value's text, trimmed; null when absent or blank. */
    private static String read(Metadatable holder, String key) {
        MetadataValue value = latest(holder, key);
        String text = value == null ? null : value.asString();
        // Blank becomes null, so build's id-or-name check treats a whitespace-only value as
        // missing.
        return text == null || text.isBlank() ? null : text.trim();
    }

    /** Bukkit keeps one value per owning plugin, in the order they were set; the last is the most recent. */
    private static MetadataValue latest(Metadatable holder, String key) {
        List<MetadataValue> values = holder.getMetadata(key);
        // A null list is handled like an empty one, so an absent key never throws here.
        return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /** Snapshot of one Duckshot hit. Fields other than weaponName may be null when unknown. */
    public static final class HitInfo {
        public final String weaponId;
        public final String weaponType;
        /** Never null; "" when Duckshot gave no name, so callers keep their own weapon name. */
        public final String weaponName;
        /** Lore lines joined with '|'. */
        public final String weaponLore;
        public final String attackerName;
        /** UUID text, compared case-insensitively with the tracked attacker's UUID. */
        public final String attackerUuid;
        /** Epoch milliseconds of the hit; 0 or less means unknown. */
        public final long timestampMillis;

        private HitInfo(String weaponId, String weaponType, String weaponName, String weaponLore,
                        String attackerName, String attackerUuid, long timestampMillis) {
            this.weaponId = weaponId;
            this.weaponType = weaponType;
            // build guarantees an id or a name, so "" here means the hit carried an id only.
            this.weaponName = weaponName == null ? "" : weaponName;
            this.weaponLore = weaponLore;
            this.attackerName = attackerName;
            this.attackerUuid = attackerUuid;
            this.timestampMillis = timestampMillis;
        }
    }
}
