package co.priveza.deathspectate.model;

import java.util.Locale;

/**
 * Camera stage kinds. The declaration order is the order the editor shows and cycles through
 * (by ordinal), and name() is saved to config, so neither may change casually.
 */
public enum StageType {
    FOCUS_KILLER_ORBIT,
    FOCUS_KILLER_PAN_SIDE,
    TRANSITION_TO_CORPSE,
    CORPSE_OVERVIEW_ORBIT,
    CORPSE_INDOOR_PAN,
    HOLD;

    /**
     * Parses case-insensitively after trimming; null, blank or unknown text (including the
     * literal "null" that String.valueOf gives for a missing config value) yields def rather than
     * throwing.
     */
    public static StageType fromString(String raw, StageType def) {
        // Null and blank return def before valueOf, which throws on null and on an empty name.
        if (raw == null || raw.isBlank()) return def;
        try {
            // Locale.ROOT so a Turkish default locale does not turn 'i' into a dotted 'İ'.
            return StageType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            // Unknown names, including any removed constant, fall back to def instead of throwing.
            return def;
        }
    }
}
