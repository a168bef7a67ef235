/*
 * Moves a profile's stage list between configuration and StageConfig objects at path
 * "profiles.<KEY>.stages". load reads that list from the given configuration. save stores it as a
 * module override, calls saveOverridesSoon(20L) and reloads the profiles, so the new stages are
 * used at once.
 */
package co.priveza.deathspectate.editor;

import co.priveza.deathspectate.DeathSpectateModule;
import co.priveza.deathspectate.model.DeathProfileKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public final class StageConfigIO {

    private StageConfigIO() {
    }

    public static List<StageConfig> load(FileConfiguration cfg, DeathProfileKey profile) {
        // Null input gives an immutable empty list, while the normal path returns a mutable
        // ArrayList.
        if (cfg == null || profile == null) return List.of();
        String path = "profiles." + profile.name() + ".stages";
        List<Map<?, ?>> mapList = cfg.getMapList(path);
        List<StageConfig> out = new ArrayList<>();
        for (Map<?, ?> m : mapList) {
            out.add(StageConfig.fromMap(m));
        }
        return out;
    }

    public static void save(DeathSpectateModule module, DeathProfileKey profile, List<StageConfig> stages) {
        if (module == null || profile == null || stages == null) return;
        List<Map<String, Object>> out = new ArrayList<>();
        for (StageConfig s : stages) {
            // A null entry is written as a default 1-second HOLD stage instead of being dropped,
            // so the saved list keeps its length and indexes.
            if (s == null) {
                out.add(new StageConfig().toMap());
            } else {
                out.add(s.toMap());
            }
        }

        module.setOverride("profiles." + profile.name() + ".stages", out);
        module.saveOverridesSoon(20L);

        // Apply immediately.
        module.reloadProfilesOnly();
    }
}
