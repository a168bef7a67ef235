package co.priveza.deathspectate.model;

import java.util.Locale;

/**
 * The kinds of death that each get their own camera profile. name() is written into config paths
 * and editor action tags, so constants must not be renamed; DEFAULT covers any other death.
 */
public enum DeathProfileKey {
    PVP_MELEE,
    PVP_PROJECTILE,
    MOB_MELEE,
    MOB_PROJECTILE,
    FALL,
    DROWN,
    EXPLOSION,
    VOID,
    DEFAULT;

    /**
     * Parses case-insensitively after trimming; null, blank or unknown text (config sections are
     * iterated blindly and commands pass user input) yields def rather than throwing.
     */
    public static DeathProfileKey fromString(String raw, DeathProfileKey def) {
        // isBlank also catches whitespace-only input, which would otherwise reach valueOf as an
        // empty name.
        if (raw == null || raw.isBlank()) return def;
        try {
            // Locale.ROOT so a Turkish default locale does not turn 'i' into a dotted 'İ'.
            return DeathProfileKey.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            // A typo in config falls back to def without any message from here.
            return def;
        }
    }
}
