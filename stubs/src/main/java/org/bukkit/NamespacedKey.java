/*
 * Holds a namespace and key, each checked against its allowed characters when constructed, and
 * compares them by both strings.
 */
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/** Stand-in for the host API: a "namespace:key" identifier, validated as Bukkit does. */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !isValidNamespace(namespace)) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !isValidKey(key)) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        // Bukkit also rejects a key whose "namespace:key" text is 256 characters or longer; this
        // stub has no length limit, so such keys construct here and fromString returns them
        // instead of throwing.
        this.namespace = namespace;
        this.key = key;
    }

    /** The namespace is the plug-in's name in lower case; the key is lower-cased too. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    /**
     * Parses "namespace:key" or "key" (namespace minecraft). Returns null for invalid input; like
     * Bukkit it throws IllegalArgumentException for null or an empty string.
     */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Input string must not be empty or null");
        }
        String[] components = string.split(":", 3);
        if (components.length > 2) return null;
        String key = components.length == 2 ? components[1] : "";
        if (components.length == 1) {
            String value = components[0];
            if (value.isEmpty() || !isValidKey(value)) return null;
            return new NamespacedKey(MINECRAFT, value);
        } else if (!isValidKey(key)) {
            return null;
        }
        String namespace = components[0];
        if (namespace.isEmpty()) return new NamespacedKey(MINECRAFT, key);
        if (!isValidNamespace(namespace)) return null;
        return new NamespacedKey(namespace, key);
    }

    private static boolean isValidNamespace(String namespace) {
        if (namespace.isEmpty()) return false;
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-')) return false;
        }
        return true;
    }

    private static boolean isValidKey(String key) {
        if (key.isEmpty()) return false;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-' || c == '/')) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return 47 * (47 * 5 + namespace.hashCode()) + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
