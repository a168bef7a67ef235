package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Stand-in for the host API: what a plug-in's plugin.yml declares. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String website;
    private final List<String> authors = new ArrayList<>();
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) throws InvalidDescriptionException {
        Object raw;
        try {
            raw = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException("plugin.yml is not valid YAML: " + e.getMessage());
        }
        if (!(raw instanceof Map<?, ?> map)) throw new InvalidDescriptionException("plugin.yml is empty");
        // Bukkit also rejects a name with characters other than letters, digits, spaces,
        // underscores, dots and hyphens, and turns spaces into underscores; this stub keeps the
        // name as written.
        name = text(map.get("name"));
        main = text(map.get("main"));
        version = text(map.get("version"));
        if (name == null || main == null || version == null) {
            throw new InvalidDescriptionException("plugin.yml needs name, main and version");
        }
        website = text(map.get("website"));
        if (map.get("author") != null) authors.add(text(map.get("author")));
        authors.addAll(list(map.get("authors")));
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> m) m.forEach((k, v) -> props.put(String.valueOf(k), v));
                commands.put(String.valueOf(e.getKey()), props);
            }
        }
    }

    private static String text(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /**
     * Bukkit throws InvalidDescriptionException when depend or softdepend is not a list; here a
     * single value becomes a one-entry list.
     */
    private static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) l.forEach(v -> out.add(String.valueOf(v)));
        else if (o != null) out.add(String.valueOf(o));
        return Collections.unmodifiableList(out);
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getWebsite() { return website; }
    public List<String> getAuthors() { return Collections.unmodifiableList(authors); }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
}
