/*
 * Maps a death's weapon id, weapon name, chosen message key and raw cause to a single glyph string
 * and a cause category for the feed. The static block fills three tables once, at class load:
 * weapon glyphs, cause glyphs and the set of explosive weapon tokens, each keyed by normalized
 * text. iconFor tries an exact weapon match first and only then falls back to the cause that
 * causeFor picks. labelForCause turns that cause into a short word. Every registration and every
 * lookup passes through normalize, so both sides compare the same form.
 */
package co.priveza.deathmessages.feed;

import co.priveza.deathmessages.util.Text;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DeathFeedIconRegistry {
    /**
     * Each glyph is this codepoint plus the offset given at registration; for example, offset 4
     * gives 0xE4A4. A reused offset would make two entries render the same glyph.
     */
    private static final int BASE_CODEPOINT = 0xE4A0;
    private static final Map<String, String> WEAPON_ICONS = new HashMap<>();
    private static final Map<String, String> CAUSE_ICONS = new HashMap<>();
    /**
     * Holds normalized explosive tokens in both underscored and underscore-free forms, so
     * isExplosiveWeapon matches either spelling.
     */
    private static final Set<String> EXPLOSIVE_WEAPONS = new HashSet<>();

    static {
        registerCause(0, "unknown", "default", "skull");
        registerCause(1, "player_kill", "pvp", "player");
        registerCause(2, "gun_projectile", "gun", "projectile", "shot");
        registerCause(3, "melee", "slash", "slain");
        registerCause(4, "explosion", "explosive", "blown_up");
        registerCause(5, "fire_lava", "fire", "lava", "burn");
        registerCause(6, "fall", "fell");
        registerCause(7, "drowning", "drown");
        registerCause(8, "void", "out_of_world");
        registerCause(9, "mob", "zombie", "monster");
        registerCause(10, "poison_magic", "poison", "magic", "wither");
        registerCause(11, "crushing", "suffocation", "cactus", "crush");
        registerCause(12, "vehicle", "vehiclemc", "run_over");

        // Weapon offsets continue from 13 after the causes, which use 0 to 12, so no weapon glyph
        // collides with a cause glyph.
        registerWeapon(13, "g17", "g17");
        registerWeapon(14, "g17_f", "g17_flashlight", "g17_with_flashlight", "g17_with_flashlight_attachment_on_it");
        registerWeapon(15, "acr", "acr");
        registerWeapon(16, "ak107", "ak_107", "ak_107_rifle");
        registerWeapon(17, "ak47u", "ak_47u", "ak_47_u");
        registerWeapon(18, "aa12", "aa_12", "aa12_shotgun");
        registerWeapon(19, "asval", "as_val");
        registerWeapon(20, "aug", "aug");
        registerWeapon(21, "barrett_50_cal", "barret_50_cal", "50cal", "50_cal");
        registerWeapon(22, "dmr", "dmr");
        registerWeapon(23, "dragunov", "dragunov");
        registerWeapon(24, "fn_fal", "fnfal", "fal");
        registerWeapon(25, "hk21", "hk_21");
        registerWeapon(26, "ksg_shotgun", "ksg");
        registerWeapon(27, "lee_enfield", "lee_enfield");
        registerExplosiveWeapon(28, "m136", "m136_rpg", "m136_rocket_launcher", "rocket_launcher");
        registerWeapon(29, "m16_a2", "m16a2", "m16");
        registerWeapon(30, "m1911", "1911");
        registerWeapon(31, "m1garand", "m1_garand");
        registerWeapon(32, "m240", "m_240");
        registerExplosiveWeapon(33, "m32", "m32_grenade_launcher", "grenade_launcher");
        registerWeapon(34, "m4a1", "m4");
        registerWeapon(35, "m9", "m_9");
        registerWeapon(36, "makarov", "makrov");
        registerWeapon(37, "minigun", "mini_gun");
        registerWeapon(38, "mp5", "mp_5");
        registerWeapon(39, "msr", "msr");
        registerWeapon(40, "p90", "p_90");
        registerWeapon(41, "pdw", "pdw");
        registerWeapon(42, "doublebarrel_shotgun", "double_barrel", "double_barrel_shotgun");
        registerWeapon(43, "longhorn", "long_horn");
        registerWeapon(44, "flintlockpistol", "flintlock_pistol");
        registerWeapon(45, "musket", "musket");
        registerWeapon(46, "bow", "bow");
        registerWeapon(47, "crossbow", "crossbow");
        registerExplosiveWeapon(48, "grenade", "gren", "grena");
        registerExplosiveWeapon(49, "claymore", "clay");
        registerExplosiveWeapon(50, "bouncing_betty", "bounc", "betty");
        registerExplosiveWeapon(51, "proximity_mine", "prox_mine", "mine");
        registerExplosiveWeapon(52, "mortar", "mort", "mortar_station");
        registerExplosiveWeapon(53, "airstrike_case", "airstrike");
        registerExplosiveWeapon(54, "molotov", "mol");
        registerExplosiveWeapon(55, "gasgrenade", "gas_grenade", "gas");
        registerExplosiveWeapon(56, "smokegrenade", "smoke_grenade", "smoke");
        registerExplosiveWeapon(57, "incendiary_grenade", "incendarygrenade", "incendiarygrenade", "incendiary");
        registerExplosiveWeapon(58, "c4", "c_4");
        registerExplosiveWeapon(59, "thumper", "thump");
    }

    private DeathFeedIconRegistry() {
    }

    /**
     * A matching weapon glyph wins over the cause glyph, so a known gun shows its own icon even
     * when the cause is a fall. Otherwise the cause glyph is used, with the "unknown" glyph as the
     * fallback.
     */
    public static String iconFor(String weaponId, String weaponName, String chosenKey, String rawCause) {
        String weaponIcon = exactWeaponIcon(weaponId, weaponName);
        if (!weaponIcon.isEmpty()) {
            return weaponIcon;
        }
        String cause = causeFor(weaponId, weaponName, chosenKey, rawCause);
        return CAUSE_ICONS.getOrDefault(normalize(cause), CAUSE_ICONS.get("unknown"));
    }

    /**
     * Checks run in a fixed order and the first match wins, so explosive weapons beat everything:
     * a grenade with a "vehicle" cause still returns "explosion". Each branch returns a canonical
     * name that registerCause registered. The tests are substring checks on normalized text, which
     * is why "entity_sweep_attack" needs its own test apart from "entity_attack".
     */
    public static String causeFor(String weaponId, String weaponName, String chosenKey, String rawCause) {
        String id = normalize(weaponId);
        String name = normalize(weaponName);
        String key = normalize(chosenKey);
        String cause = normalize(rawCause);

        // The id and name are checked as explosive tokens. For example, "M32 Grenade Launcher"
        // normalizes to "m32_grenade_launcher", which markExplosive stored.
        if (isExplosiveWeapon(id) || isExplosiveWeapon(name) || key.contains("explosive") || cause.contains("explosion")) {
            return "explosion";
        }
        if (key.contains("vehicle") || cause.contains("vehicle")) {
            return "vehicle";
        }
        if (key.contains("duckshot") || key.contains("projectile") || cause.contains("projectile")) {
            return "gun_projectile";
        }
        if (key.contains("mob") || key.contains("zombie")) {
            return "mob";
        }
        if (key.contains("melee") || cause.contains("entity_attack") || cause.contains("entity_sweep_attack")) {
            return "melee";
        }
        // "falling_block" and the like are crushing, tested below, not a fall.
        if (cause.contains("fall") && !cause.contains("falling")) return "fall";
        if (cause.contains("drown")) return "drowning";
        if (cause.contains("void") || cause.contains("out_of_world")) return "void";
        if (cause.contains("fire") || cause.contains("lava") || key.contains("fire")) return "fire_lava";
        if (cause.contains("poison") || cause.contains("magic") || cause.contains("wither")) return "poison_magic";
        if (cause.contains("suffocation") || cause.contains("cactus") || cause.contains("cram")
                || cause.contains("falling_block") || cause.contains("stalactite")) return "crushing";
        // Player keys are tested last, so any more specific key or cause, such as fire, takes
        // precedence over a plain pvp kill.
        if (key.contains("pvp") || key.contains("player")) return "player_kill";
        return "unknown";
    }

    /**
     * Unrecognized causes, including the empty string produced from a null input, fall to the
     * generic "Death" label.
     */
    public static String labelForCause(String cause) {
        return switch (normalize(cause)) {
            case "player_kill" -> "Killed";
            case "gun_projectile" -> "Shot";
            case "melee" -> "Melee";
            case "explosion" -> "Explosion";
            case "fire_lava" -> "Fire";
            case "fall" -> "Fall";
            case "drowning" -> "Drowned";
            case "void" -> "Void";
            case "mob" -> "Mob";
            case "poison_magic" -> "Poison";
            case "crushing" -> "Crushed";
            case "vehicle" -> "Vehicle";
            default -> "Death";
        };
    }

    /**
     * The id is tried before the name, so the name is only consulted when the id has no match.
     */
    private static String exactWeaponIcon(String weaponId, String weaponName) {
        String byId = iconByToken(weaponId);
        if (!byId.isEmpty()) {
            return byId;
        }
        return iconByToken(weaponName);
    }

    /**
     * Looks up the normalized token, then the same token without underscores. For example, "M 4
     * A1" normalizes to "m_4_a1", which is not registered, but the compact "m4a1" is. An empty
     * token returns "", so a missing id falls through to the name.
     */
    private static String iconByToken(String token) {
        String normalized = normalize(token);
        if (normalized.isEmpty()) {
            return "";
        }
        String direct = WEAPON_ICONS.get(normalized);
        if (direct != null) {
            return direct;
        }
        String compact = normalized.replace("_", "");
        direct = WEAPON_ICONS.get(compact);
        return direct == null ? "" : direct;
    }

    /**
     * Expects a token that is already normalized, as causeFor passes it. The underscore-free retry
     * mirrors iconByToken.
     */
    private static boolean isExplosiveWeapon(String normalizedToken) {
        if (normalizedToken == null || normalizedToken.isEmpty()) {
            return false;
        }
        if (EXPLOSIVE_WEAPONS.contains(normalizedToken)) {
            return true;
        }
        return EXPLOSIVE_WEAPONS.contains(normalizedToken.replace("_", ""));
    }

    /**
     * Cause aliases are stored without the underscore-free copies that weapons get, so cause
     * lookups need the exact normalized form.
     */
    private static void registerCause(int offset, String canonical, String... aliases) {
        String glyph = glyph(offset);
        CAUSE_ICONS.put(normalize(canonical), glyph);
        for (String alias : aliases) {
            CAUSE_ICONS.put(normalize(alias), glyph);
        }
    }

    /**
     * The canonical name and all aliases share one glyph.
     */
    private static void registerWeapon(int offset, String canonical, String... aliases) {
        String glyph = glyph(offset);
        putWeapon(canonical, glyph);
        for (String alias : aliases) {
            putWeapon(alias, glyph);
        }
    }

    /**
     * Registers the glyph first, then marks every spelling as explosive, so causeFor reports
     * "explosion" for these weapons.
     */
    private static void registerExplosiveWeapon(int offset, String canonical, String... aliases) {
        registerWeapon(offset, canonical, aliases);
        markExplosive(canonical);
        for (String alias : aliases) {
            markExplosive(alias);
        }
    }

    /**
     * An alias that normalizes to empty is skipped, so a blank key never maps to a glyph. Both
     * forms are stored; for example, "g17_f" is also stored under "g17f".
     */
    private static void putWeapon(String alias, String glyph) {
        String normalized = normalize(alias);
        if (normalized.isEmpty()) {
            return;
        }
        WEAPON_ICONS.put(normalized, glyph);
        WEAPON_ICONS.put(normalized.replace("_", ""), glyph);
    }

    private static void markExplosive(String alias) {
        String normalized = normalize(alias);
        if (normalized.isEmpty()) {
            return;
        }
        EXPLOSIVE_WEAPONS.add(normalized);
        EXPLOSIVE_WEAPONS.add(normalized.replace("_", ""));
    }

    /**
     * The cast to char keeps each glyph a single UTF-16 unit; the highest offset, 59, gives
     * 0xE4DB.
     */
    private static String glyph(int offset) {
        return Character.toString((char) (BASE_CODEPOINT + offset));
    }

    /**
     * Reduces text to lowercase runs of letters and digits joined by single underscores. For
     * example, "M16 A2!" becomes "m16_a2": after lowercasing, each run of other characters becomes
     * "_" and edge underscores are trimmed. Null gives "".
     */
    private static String normalize(String input) {
        if (input == null) {
            return "";
        }
        String stripped = Text.stripColor(input).toLowerCase(Locale.ROOT);
        stripped = stripped.replace('&', ' ');
        stripped = stripped.replaceAll("[^a-z0-9]+", "_");
        stripped = stripped.replaceAll("^_+", "").replaceAll("_+$", "");
        while (stripped.contains("__")) {
            stripped = stripped.replace("__", "_");
        }
        return stripped;
    }
}
