/*
 * Mutable, editor-side form of one camera stage, measured in seconds rather than ticks. fromMap
 * reads one config list entry and falls back to the field defaults for anything missing or
 * unparseable. toMap writes the stage back, keeping only the parameters its type uses. copy
 * returns a separate instance, since every field is a primitive or an enum.
 */
package co.priveza.deathspectate.editor;

import co.priveza.deathspectate.model.StageType;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StageConfig {
    /**
     * These defaults match ProfileManager's fallbacks (1 second = 20 ticks, 6.0, 3.0, 0.0, 180.0,
     * 1.4, 0), so an omitted key reads the same in both places.
     */
    public StageType type = StageType.HOLD;
    public double seconds = 1.0;

    public double radius = 6.0;
    public double height = 3.0;
    public double rise = 0.0;

    public double rotationDegrees = 180.0;
    public double panAmplitude = 1.4;

    public int fovSpeedAmplifier = 0;

    public StageConfig() {
    }

    public StageConfig(StageType type,
                       double seconds,
                       double radius,
                       double height,
                       double rise,
                       double rotationDegrees,
                       double panAmplitude,
                       int fovSpeedAmplifier) {
        // A null type is replaced by HOLD.
        this.type = type == null ? StageType.HOLD : type;
        this.seconds = seconds;
        this.radius = radius;
        this.height = height;
        this.rise = rise;
        this.rotationDegrees = rotationDegrees;
        this.panAmplitude = panAmplitude;
        this.fovSpeedAmplifier = fovSpeedAmplifier;
    }

    public StageConfig copy() {
        return new StageConfig(type, seconds, radius, height, rise, rotationDegrees, panAmplitude, fovSpeedAmplifier);
    }

    public static StageConfig fromMap(Map<?, ?> map) {
        StageConfig s = new StageConfig();
        if (map == null) return s;

        Object typeObj = map.get("type");
        // A missing type passes null to fromString, with HOLD as the fallback.
        s.type = StageType.fromString(typeObj == null ? null : String.valueOf(typeObj), StageType.HOLD);

        // Accept either ticks or seconds in config; prefer seconds if present.
        Object ticksObj = map.get("ticks");
        // Ticks are read first and seconds afterwards, so seconds overwrites ticks when both are
        // present. ProfileManager does the reverse: with ticks 30 and seconds 2, this gives 2.0
        // while loading gives 30 ticks.
        if (ticksObj != null) {
            try {
                int ticks = Integer.parseInt(String.valueOf(ticksObj));
                // Ticks divided by 20 with a floor of 0.05 (one tick): 30 gives 1.5, and 0 or a
                // negative value gives 0.05.
                s.seconds = Math.max(0.05, ticks / 20.0);
            } catch (NumberFormatException ignored) {
            }
        }
        Object secObj = map.get("seconds");
        if (secObj != null) {
            // Also floored at 0.05; unparseable text keeps the earlier value from ticks or the 1.0
            // default.
            try { s.seconds = Math.max(0.05, Double.parseDouble(String.valueOf(secObj))); } catch (NumberFormatException ignored) {}
        }

        s.radius = parseDouble(map, "radius", s.radius);
        s.height = parseDouble(map, "height", s.height);
        s.rise = parseDouble(map, "rise", s.rise);
        s.rotationDegrees = parseDouble(map, "rotationDegrees", s.rotationDegrees);
        s.panAmplitude = parseDouble(map, "panAmplitude", s.panAmplitude);

        Object fovObj = map.get("fovSpeedAmplifier");
        if (fovObj != null) {
            // Rounded to the nearest whole number, so "2.6" gives 3.
            try { s.fovSpeedAmplifier = (int) Math.round(Double.parseDouble(String.valueOf(fovObj))); } catch (NumberFormatException ignored) {}
        }

        return s;
    }

    /**
     * A LinkedHashMap fixes the key order: type, seconds, the type's parameters, then the
     * amplifier. HOLD and TRANSITION_TO_CORPSE reach the default branch and keep only type and
     * seconds. Any key left out is read back by ProfileManager with its defaults, not with the
     * edited value.
     */
    public Map<String, Object> toMap() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("type", type == null ? StageType.HOLD.name() : type.name());

        // Rounded to two decimals, so 1.234 is stored as 1.23.
        out.put("seconds", round(seconds, 2));

        // Only save params applicable to the stage type.
        switch (type) {
            case FOCUS_KILLER_ORBIT -> {
                out.put("radius", round(radius, 2));
                out.put("height", round(height, 2));
                out.put("rotationDegrees", round(rotationDegrees, 1));
            }
            case FOCUS_KILLER_PAN_SIDE -> {
                out.put("radius", round(radius, 2));
                out.put("height", round(height, 2));
                out.put("panAmplitude", round(panAmplitude, 2));
            }
            case CORPSE_OVERVIEW_ORBIT -> {
                out.put("rise", round(rise, 2));
                out.put("radius", round(radius, 2));
                out.put("height", round(height, 2));
                out.put("rotationDegrees", round(rotationDegrees, 1));
            }
            case CORPSE_INDOOR_PAN -> {
                out.put("radius", round(radius, 2));
                out.put("height", round(height, 2));
                out.put("panAmplitude", round(panAmplitude, 2));
            }
            default -> {}
        }

        // Zero is left out, and ProfileManager reads a missing amplifier as 0.
        if (fovSpeedAmplifier != 0) {
            out.put("fovSpeedAmplifier", fovSpeedAmplifier);
        }

        return out;
    }

    private static double parseDouble(Map<?, ?> map, String key, double def) {
        Object o = map.get(key);
        if (o == null) return def;
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException ignored) {
            return def;
        }
    }

    /**
     * Scales up, rounds to nearest, then scales back: round(1.2345, 2) = 123 / 100 = 1.23.
     * Negative decimals count as 0.
     */
    private static double round(double v, int decimals) {
        if (decimals < 0) decimals = 0;
        double m = Math.pow(10.0, decimals);
        return Math.round(v * m) / m;
    }
}
