/** Stand-in for the host API: a configuration section kept in memory. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Children live in a LinkedHashMap so keys keep the order they were loaded or set in; nested
 * sections are MemorySections, and null values are never stored (setting null removes the key).
 */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final String name;
    private final String path;

    /** A root section; protected because the file-backed roots live in another package. */
    protected MemorySection() {
        this.name = "";
        this.path = "";
    }

    private MemorySection(MemorySection parent, String name) {
        this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        collectKeys("", deep, out);
        return out;
    }

    private void collectKeys(String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String key = prefix + e.getKey();
            out.add(key);
            if (deep && e.getValue() instanceof MemorySection child) {
                child.collectKeys(key + ".", true, out);
            }
        }
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        // A null path gives def here, where Bukkit throws IllegalArgumentException.
        if (path == null) return def;
        // An empty path is the key "" here; Bukkit returns the section itself for an empty path.
        String[] parts = split(path);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) return def;
            section = next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        // Scalars of any type read as text, as hand-edited YAML often leaves numbers unquoted.
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add(m);
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return getConfigurationSection(path);
    }

    @Override
    public void set(String path, Object value) {
        if (path == null) throw new IllegalArgumentException("path must not be null");
        String[] parts = split(path);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (section.map.get(parts[i]) instanceof MemorySection next) {
                section = next;
            } else if (value == null) {
                return; // nothing to remove below a missing section
            } else {
                // A missing or scalar step is replaced by a section, so deep sets always land.
                MemorySection next = new MemorySection(section, parts[i]);
                section.map.put(parts[i], next);
                section = next;
            }
        }
        section.put(parts[parts.length - 1], value);
    }

    /** Stores one direct child, turning maps (and foreign sections) into sections of this tree. */
    private void put(String key, Object value) {
        if (value == null) {
            map.remove(key);
            return;
        }
        // Bukkit's set stores a Map or another section as given; here both are copied into new
        // sections of this tree.
        if (value instanceof ConfigurationSection other) {
            // Copy first: the source may be the very section this key is about to replace.
            Map<String, Object> copy = new LinkedHashMap<>();
            for (String k : other.getKeys(false)) copy.put(k, other.get(k));
            value = copy;
        }
        if (value instanceof Map<?, ?> m) {
            MemorySection child = new MemorySection(this, key);
            for (Map.Entry<?, ?> e : m.entrySet()) {
                child.set(String.valueOf(e.getKey()), e.getValue());
            }
            map.put(key, child);
        } else {
            map.put(key, value);
        }
    }

    private static String[] split(String path) {
        // -1 keeps empty segments, so "a." addresses key "" of section a rather than a itself.
        return path.split("\\.", -1);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }
}
