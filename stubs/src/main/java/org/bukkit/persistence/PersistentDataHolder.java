package org.bukkit.persistence;

/** Stand-in for the host API: something that carries plug-in data. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
