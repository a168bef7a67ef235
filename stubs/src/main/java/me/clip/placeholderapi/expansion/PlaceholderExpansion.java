package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderHook;

/**
 * Stand-in for PlaceholderAPI: an expansion serving %identifier_...% placeholders. Registered
 * expansions live in a static registry keyed by lower-case identifier, where the PlaceholderAPI
 * stand-in plug-in looks them up.
 */
public abstract class PlaceholderExpansion extends PlaceholderHook {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion survives a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** False when another expansion already has this identifier. */
    public boolean register() {
        return REGISTERED.putIfAbsent(key(getIdentifier()), this) == null;
    }

    /** False when this expansion was not registered. */
    public boolean unregister() {
        return REGISTERED.remove(key(getIdentifier()), this);
    }

    /** The expansion registered under this identifier (any case), or null. */
    public static PlaceholderExpansion registered(String identifier) {
        return identifier == null ? null : REGISTERED.get(key(identifier));
    }

    private static String key(String identifier) {
        return identifier.toLowerCase(Locale.ROOT);
    }
}
