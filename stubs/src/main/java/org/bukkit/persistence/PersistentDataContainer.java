package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Stand-in for the host API: typed values under namespaced keys. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /**
     * The value, or null when the key is absent. Like CraftBukkit it throws
     * IllegalArgumentException when the key holds a value of another type.
     */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    /** Whether the key holds a value of this type; a value of another type answers false. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    Set<NamespacedKey> getKeys();
}
