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
 * <p>Keys on the entity that hit (Duckshot's projectile, or the shooter itself), all read with
 * {@code asString()}:
 * <ul>
 *   <li>{@value #WEAPON_ID}: weapon id, e.g. {@code m136}</li>
 *   <li>{@value #WEAPON_TYPE}: weapon category, e.g. {@code EXPLOSIVE}</li>
 *   <li>{@value #WEAPON_NAME}: display name, colour codes allowed</li>
 *   <li>{@value #WEAPON_LORE}: lore lines joined with '|' (line breaks are accepted too)</li>
 *   <li>{@value #SHOOTER_NAME}: the shooter's name</li>
 *   <li>{@value #SHOOTER_UUID}: the shooter's UUID as text</li>
 * </ul>
 *
 * <p>The last hit recorded on the victim uses the same names with the {@value #LAST_HIT_PREFIX}
 * prefix instead of {@code duckshot_} ({@value #LAST_HIT_WEAPON_ID} and so on), plus
 * {@value #LAST_HIT_TIME}, the epoch milliseconds of that hit read with {@code asLong()}.
 *
 * <p>Each metadata list holds one value per plugin that set the key; the last one is used. The
 * victim's record is not aged out here: DeathMessageBuilder drops it when a newer, different
 * attacker was tracked.
 */
public final class DuckshotBridge {

    public static final String WEAPON_ID = "duckshot_weapon_id";
    public static final String WEAPON_TYPE = "duckshot_weapon_type";
    public static final String WEAPON_NAME = "duckshot_weapon_name";
    public static final String WEAPON_LORE = "duckshot_weapon_lore";
    public static final String SHOOTER_NAME = "duckshot_shooter_name";
    public static final String SHOOTER_UUID = "duckshot_shooter_uuid";

    public static final String LAST_HIT_PREFIX = "duckshot_last_hit_";
    public static final String LAST_HIT_WEAPON_ID = LAST_HIT_PREFIX + "weapon_id";
    public static final String LAST_HIT_WEAPON_TYPE = LAST_HIT_PREFIX + "weapon_type";
    public static final String LAST_HIT_WEAPON_NAME = LAST_HIT_PREFIX + "weapon_name";
    public static final String LAST_HIT_WEAPON_LORE = LAST_HIT_PREFIX + "weapon_lore";
    public static final String LAST_HIT_SHOOTER_NAME = LAST_HIT_PREFIX + "shooter_name";
    public static final String LAST_HIT_SHOOTER_UUID = LAST_HIT_PREFIX + "shooter_uuid";
    public static final String LAST_HIT_TIME = LAST_HIT_PREFIX + "time";

    private DuckshotBridge() {
    }

    /**
     * Lookup that may also use the hit recorded on the victim; environmental deaths call this with
     * only a victim, since they have no damager to read.
     */
    public static HitInfo resolve(Entity damager, Entity killer, Player victim) {
        return resolve(damager, killer, victim, true);
    }

    /**
     * Tries the damager (projectile) first, because it carries the weapon that actually fired,
     * then the killer. The victim's recorded last hit is used only when allowVictimAttribution is
     * true: for a direct hit it could belong to an earlier, unrelated shot. Any argument may be
     * null; null is returned when no source names a weapon.
     */
    public static HitInfo resolve(Entity damager, Entity killer, Player victim, boolean allowVictimAttribution) {
        HitInfo hit = fromHitter(damager);
        if (hit != null) return hit;

        hit = fromHitter(killer);
        if (hit != null) return hit;

        if (!allowVictimAttribution || victim == null) return null;
        return build(victim, LAST_HIT_WEAPON_ID, LAST_HIT_WEAPON_TYPE, LAST_HIT_WEAPON_NAME,
                LAST_HIT_WEAPON_LORE, LAST_HIT_SHOOTER_NAME, LAST_HIT_SHOOTER_UUID,
                readLong(victim, LAST_HIT_TIME));
    }

    /** Data on the hitting entity describes the hit in progress, so it has no timestamp (0). */
    private static HitInfo fromHitter(Entity entity) {
        if (entity == null) return null;
        return build(entity, WEAPON_ID, WEAPON_TYPE, WEAPON_NAME, WEAPON_LORE, SHOOTER_NAME, SHOOTER_UUID, 0L);
    }

    private static HitInfo build(Metadatable holder,
                                 String idKey,
                                 String typeKey,
                                 String nameKey,
                                 String loreKey,
                                 String shooterNameKey,
                                 String shooterUuidKey,
                                 long timestampMillis) {
        String weaponId = readString(holder, idKey);
        String weaponName = readString(holder, nameKey);
        // Without an id or a name there is nothing to show or to pick message keys by.
        if (weaponId == null && weaponName == null) return null;

        String lore = readString(holder, loreKey);
        if (lore != null) {
            // DeathMessageBuilder splits lore on '|' only.
            lore = lore.replace("\r\n", "|").replace('\n', '|');
        }

        return new HitInfo(
                weaponId,
                readString(holder, typeKey),
                weaponName == null ? "" : weaponName,
                lore,
                readString(holder, shooterNameKey),
                readString(holder, shooterUuidKey),
                timestampMillis
        );
    }

    /** The latest value's text, trimmed; null when absent or blank. */
    private static String readString(Metadatable holder, String key) {
        MetadataValue value = latest(holder, key);
        if (value == null) return null;
        try {
            String text = value.asString();
            if (text == null || text.isBlank()) return null;
            return text.trim();
        } catch (Throwable ignored) {
            // A lazy value computed by another plugin may throw; treat it as absent.
            return null;
        }
    }

    /** The latest value as a long; 0 (unknown) when absent or unreadable. */
    private static long readLong(Metadatable holder, String key) {
        MetadataValue value = latest(holder, key);
        if (value == null) return 0L;
        try {
            return value.asLong();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Bukkit keeps one value per owning plugin, in the order they were set; the last non-null one
     * is taken as the most recent.
     */
    private static MetadataValue latest(Metadatable holder, String key) {
        if (holder == null) return null;
        try {
            List<MetadataValue> values = holder.getMetadata(key);
            if (values == null) return null;
            for (int i = values.size() - 1; i >= 0; i--) {
                MetadataValue value = values.get(i);
                if (value != null) return value;
            }
        } catch (Throwable ignored) {
            // Metadata on an entity that is being removed can fail; treat it as absent.
        }
        return null;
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

        private HitInfo(String weaponId,
                        String weaponType,
                        String weaponName,
                        String weaponLore,
                        String attackerName,
                        String attackerUuid,
                        long timestampMillis) {
            this.weaponId = weaponId;
            this.weaponType = weaponType;
            this.weaponName = weaponName == null ? "" : weaponName;
            this.weaponLore = weaponLore;
            this.attackerName = attackerName;
            this.attackerUuid = attackerUuid;
            this.timestampMillis = timestampMillis;
        }
    }
}
