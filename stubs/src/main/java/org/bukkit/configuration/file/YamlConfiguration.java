/** Stand-in for the host API: a configuration stored as YAML, parsed and written by SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public final class YamlConfiguration extends FileConfiguration {

    // Yaml objects are not thread-safe, so each configuration keeps its own.
    private final Yaml yaml;

    public YamlConfiguration() {
        LoaderOptions loaderOptions = new LoaderOptions();
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setIndicatorIndent(2);
        dumperOptions.setIndentWithIndicator(true);
        // Long messages stay on one line, and symbols like '§' or '☠' stay readable in the file.
        dumperOptions.setWidth(Integer.MAX_VALUE);
        dumperOptions.setSplitLines(false);
        dumperOptions.setAllowUnicode(true);
        // SafeConstructor builds only plain maps, lists and scalars: a config file cannot create objects.
        this.yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions),
                dumperOptions, loaderOptions);
    }

    /** Never throws: a missing file gives an empty configuration, a broken one also logs a warning. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // This goes to standard error, while Bukkit logs it at SEVERE through the server
            // logger with the stack trace.
            System.err.println("[WARN] Cannot load configuration " + file + ": " + e.getMessage());
        }
        return config;
    }

    /** Never throws: unreadable or broken text gives an empty configuration and a warning. Closes the reader. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = reader) {
            StringWriter text = new StringWriter();
            in.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("[WARN] Cannot load configuration from reader: " + e.getMessage());
        }
        return config;
    }

    @Override
    public String saveToString() {
        Map<Object, Object> tree = toPlainMap(this);
        // An empty map would dump as "{}"; an empty file reads back as empty all the same.
        return tree.isEmpty() ? "" : yaml.dump(tree);
    }

    /**
     * Comments in the text are dropped and never written back in this stub, unlike Bukkit, which
     * keeps them by default.
     */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level of a configuration must be a map");
        }
        // Parsing finished before anything is cleared, so a broken text leaves the old contents.
        for (String key : getKeys(false)) set(key, null);
        if (root != null) {
            // set(...) splits dotted keys and turns nested maps into sections.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) root).entrySet()) {
                set(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    private static Map<Object, Object> toPlainMap(ConfigurationSection section) {
        Map<Object, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) out.put(key, toPlain(section.get(key)));
        return out;
    }

    /** Turns sections back into maps (lists included), so SnakeYAML writes no Java type tags. */
    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) return toPlainMap(section);
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) out.put(e.getKey(), toPlain(e.getValue()));
            return out;
        }
        if (value instanceof Collection<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(toPlain(o));
            return out;
        }
        // Enums would otherwise get a class tag that the safe loader refuses to read back.
        if (value instanceof Enum<?> e) return e.name();
        return value;
    }
}
