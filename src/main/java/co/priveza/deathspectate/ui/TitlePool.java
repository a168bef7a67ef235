/*
 * Holds title and subtitle pairs from the module config and hands out a random one for a death
 * profile. reload clears everything, then rebuilds a global list from ui.titlePool and per-profile
 * lists from ui.messages and ui.titlePools. pick falls back in order: the requested profile, then
 * DEFAULT, then the global list. Before the first reload, pick returns an entry with empty
 * strings.
 */
package co.priveza.deathspectate.ui;

import co.priveza.deathspectate.DeathSpectateModule;
import co.priveza.deathspectate.model.DeathProfileKey;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class TitlePool {

    public static final class TitleEntry {
        public final String title;
        public final String subtitle;

        public TitleEntry(String title, String subtitle) {
            // Null inputs become empty strings, so callers never see null fields.
            this.title = title == null ? "" : title;
            this.subtitle = subtitle == null ? "" : subtitle;
        }
    }

    private final Random random = new Random();

    private final EnumMap<DeathProfileKey, List<TitleEntry>> byProfile = new EnumMap<>(DeathProfileKey.class);
    private final List<TitleEntry> fallback = new ArrayList<>();

    public void reload(DeathSpectateModule module) {
        byProfile.clear();
        fallback.clear();

        FileConfiguration cfg = module.getConfig();

        // Global pool used when no profile pool applies
        fallback.addAll(loadList(cfg, "ui.titlePool"));

        // The built-in entry keeps the global pool non-empty after reload, so pick's last tier
        // always has something to choose.
        if (fallback.isEmpty()) {
            fallback.add(new TitleEntry("&cYOU DIED", "&7Respawning..."));
        }

        // Optional profile-aware sections
        loadPoolsFromSection(cfg, "ui.messages");
        // This runs after ui.messages, so a profile listed in both sections keeps the
        // ui.titlePools list, because put replaces the earlier one.
        loadPoolsFromSection(cfg, "ui.titlePools");
    }

    private void loadPoolsFromSection(FileConfiguration cfg, String rootPath) {
        ConfigurationSection root = cfg.getConfigurationSection(rootPath);
        if (root == null) return;

        for (String keyStr : root.getKeys(false)) {
            // Keys that fromString cannot map (null default) are skipped silently.
            DeathProfileKey key = DeathProfileKey.fromString(keyStr, null);
            if (key == null) continue;

            List<TitleEntry> list = loadList(cfg, rootPath + "." + keyStr);
            // Empty lists are not stored, so that profile falls through to DEFAULT in pick.
            if (!list.isEmpty()) byProfile.put(key, list);
        }
    }

    private List<TitleEntry> loadList(FileConfiguration cfg, String path) {
        List<TitleEntry> out = new ArrayList<>();

        // Missing title or subtitle keys in an item become empty strings, and other values are
        // stringified.
        List<Map<?, ?>> raw = cfg.getMapList(path);
        for (Map<?, ?> m : raw) {
            Object t = m.get("title");
            Object s = m.get("subtitle");
            String title = t == null ? "" : String.valueOf(t);
            String subtitle = s == null ? "" : String.valueOf(s);
            out.add(new TitleEntry(title, subtitle));
        }

        return out;
    }

    public TitleEntry pick() {
        return pick(DeathProfileKey.DEFAULT);
    }

    public TitleEntry pick(DeathProfileKey key) {
        List<TitleEntry> pool = null;

        if (key != null) pool = byProfile.get(key);
        // For example, a key with no stored pool uses the DEFAULT profile's pool, or the global
        // list if DEFAULT has none.
        if (pool == null || pool.isEmpty()) pool = byProfile.get(DeathProfileKey.DEFAULT);
        if (pool == null || pool.isEmpty()) pool = fallback;

        // This is only reached before any reload, since reload leaves the fallback list non-empty.
        if (pool.isEmpty()) return new TitleEntry("", "");
        return pool.get(random.nextInt(pool.size()));
    }
}
