/*
 * Builds an in-memory table of camera profiles, one per death kind, from the "profiles" section of
 * the module's configuration, and answers lookups against it. reload rebuilds the table from
 * scratch. Each child section whose name resolves to a profile key becomes a profile, and each
 * entry of its "stages" list becomes a stage through the parseTicks and parseDouble helpers.
 * getProfile serves the matching profile, else the DEFAULT one, else a built-in empty profile, so
 * it never returns null.
 */
package co.priveza.deathspectate.config;

import co.priveza.deathspectate.DeathSpectateModule;
import co.priveza.deathspectate.model.CameraProfile;
import co.priveza.deathspectate.model.CameraStage;
import co.priveza.deathspectate.model.DeathProfileKey;
import co.priveza.deathspectate.model.StageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class ProfileManager {

    private final DeathSpectateModule module;
    /**
     * EnumMap holds at most one profile per key, so a later section that resolves to the same key
     * replaces an earlier one.
     */
    private final Map<DeathProfileKey, CameraProfile> profiles = new EnumMap<>(DeathProfileKey.class);

    public ProfileManager(DeathSpectateModule module) {
        this.module = module;
    }

    public void reload() {
        // Clearing first means a profile removed from the config is gone after reload; if the
        // section is absent, the table stays empty and lookups reach the built-in fallback.
        profiles.clear();
        FileConfiguration cfg = module.getConfig();
        ConfigurationSection root = cfg.getConfigurationSection("profiles");
        if (root == null) return;

        // Scales every stage's tick count and is clamped to 0.25..3.0; a configured 5.0 becomes
        // 3.0, so a 20-tick stage runs 60 ticks.
        double durationMultiplier = clamp(root.getDouble("durationMultiplier", 1.0), 0.25, 3.0);

        // The durationMultiplier entry is itself one of these keys and is passed over when it does
        // not resolve to a profile key or is not a section.
        for (String keyStr : root.getKeys(false)) {
            DeathProfileKey key = DeathProfileKey.fromString(keyStr, null);
            // Unrecognised names are skipped silently instead of failing the whole reload.
            if (key == null) continue;
            ConfigurationSection sec = root.getConfigurationSection(keyStr);
            if (sec == null) continue;

            boolean skipSpectate = sec.getBoolean("skipSpectate", false);
            // Seconds become ticks at 20 per second, rounded and at least 1: 1.5 gives 30 and 0.01
            // gives 1. Unlike stage lengths, this value is not scaled by the multiplier.
            int respawnTicksOverride = (int) Math.max(1, Math.round(sec.getDouble("respawnSeconds", 1.0) * 20.0));

            List<Map<?,?>> stageMaps = sec.getMapList("stages");
            List<CameraStage> stages = new ArrayList<>();
            for (Map<?,?> map : stageMaps) {
                String typeStr = String.valueOf(map.get("type"));
                // A missing type becomes the text "null", which goes to fromString with HOLD as
                // the fallback.
                StageType st = StageType.fromString(typeStr, StageType.HOLD);
                int ticks = parseTicks(map, durationMultiplier);
                double radius = parseDouble(map, "radius", 6.0);
                double height = parseDouble(map, "height", 3.0);
                double rise = parseDouble(map, "rise", 0.0);
                double rotationDegrees = parseDouble(map, "rotationDegrees", 180.0);
                double panAmplitude = parseDouble(map, "panAmplitude", 1.4);
                // Read as a double and rounded, so "1.6" gives 2.
                int fovSpeedAmplifier = (int) Math.round(parseDouble(map, "fovSpeedAmplifier", 0.0));
                stages.add(new CameraStage(st, ticks, radius, height, rise, rotationDegrees, panAmplitude, fovSpeedAmplifier));
            }

            profiles.put(key, new CameraProfile(key, skipSpectate, respawnTicksOverride, stages));
        }
    }

    /**
     * An explicit "ticks" value wins over "seconds". Ticks that do not parse as an integer, such
     * as "2.5", become 20, and missing or bad seconds stay 1.0 (20 ticks). The base is then
     * multiplied and rounded, never below 1: 10 ticks at 0.25 gives round(2.5) = 3.
     */
    private int parseTicks(Map<?,?> map, double durationMultiplier) {
        int baseTicks;
        Object ticksObj = map.get("ticks");
        if (ticksObj != null) {
            try { baseTicks = Math.max(1, Integer.parseInt(String.valueOf(ticksObj))); } catch (NumberFormatException ignored) { baseTicks = 20; }
        } else {
            Object secondsObj = map.get("seconds");
            double seconds = 1.0;
            if (secondsObj != null) {
                try { seconds = Double.parseDouble(String.valueOf(secondsObj)); } catch (NumberFormatException ignored) {}
            }
            baseTicks = (int) Math.max(1, Math.round(seconds * 20.0));
        }
        int scaled = (int) Math.max(1, Math.round(baseTicks * durationMultiplier));
        return Math.max(1, scaled);
    }

    private double parseDouble(Map<?,?> map, String key, double def) {
        Object o = map.get(key);
        if (o == null) return def;
        // Any value is turned into text and parsed, so numbers stored as numbers or as strings
        // both work, and bad text yields the default.
        try { return Double.parseDouble(String.valueOf(o)); } catch (NumberFormatException ignored) { return def; }
    }

    private double clamp(double v, double min, double max) { if (v < min) return min; if (v > max) return max; return v; }

    /**
     * The last fallback is a new object on each call, with 20 respawn ticks and no stages, and it
     * is not stored in the table.
     */
    public CameraProfile getProfile(DeathProfileKey key) {
        CameraProfile profile = profiles.get(key);
        if (profile != null) return profile;
        CameraProfile def = profiles.get(DeathProfileKey.DEFAULT);
        if (def != null) return def;
        return new CameraProfile(DeathProfileKey.DEFAULT, false, 20, Collections.emptyList());
    }
}
