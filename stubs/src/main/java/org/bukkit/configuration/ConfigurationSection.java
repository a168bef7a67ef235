/** Stand-in for the host API: a node of a configuration tree, addressed by dotted paths. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Paths use '.' to step into child sections. Typed getters fall back to their default when the
 * path is missing or holds a value of the wrong type.
 */
public interface ConfigurationSection {

    /** Direct child keys, or with {@code deep} every path below (sections included), in insertion order. */
    Set<String> getKeys(boolean deep);

    /** The value, or the child section itself for a section node; null when missing. */
    Object get(String path);

    Object get(String path, Object def);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path, long def);

    boolean isList(String path);

    boolean isConfigurationSection(String path);

    boolean contains(String path);

    List<?> getList(String path);

    /** Never null: empty when the path is missing or not a list. */
    List<String> getStringList(String path);

    /** Never null: only the list elements that are maps. */
    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** Creates, or replaces with, an empty section. */
    ConfigurationSection createSection(String path);

    /** A null value removes the key; a Map value is stored as a section. */
    void set(String path, Object value);

    String getName();

    String getCurrentPath();
}
