/*
 * Keeps three YAML documents in memory: a base loaded from disk, an override set loaded from a
 * second file and edited at run time, and a merged view rebuilt after every load or edit. Merging
 * copies base leaves first and override leaves second, so an override replaces only the leaf
 * values it names and sibling base keys stay visible. Only the overrides are ever written, either
 * at once or after a cancellable tick delay, with shutdown flushing a save still waiting.
 * reloadFromDisk must run before merged() holds any values, since the constructor starts all three
 * empty.
 */
package co.priveza.deathplus.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Simple overlay system for YAML.
 *
 * <ul>
 *   <li>Loads a read-only base file and an optional override file.</li>
 *   <li>Merged view is {@link #merged()} (base + overrides).</li>
 *   <li>Writes go to {@link #setOverride(String, Object)}; the save methods persist them to the override file.</li>
 * </ul>
 */
public final class YamlConfigOverlay {

    private final JavaPlugin plugin;
    private final File baseFile;
    private final File overrideFile;

    private YamlConfiguration base = new YamlConfiguration();
    private YamlConfiguration overrides = new YamlConfiguration();
    /**
     * Replaced by a new object on each merge, so a reference taken from merged() earlier keeps the
     * old values.
     */
    private YamlConfiguration merged = new YamlConfiguration();

    /**
     * The delayed save still waiting to run, or null; scheduling a new one cancels the old, so at
     * most one is kept.
     */
    private BukkitTask pendingSave;

    /**
     * Written verbatim before the serialized YAML with no separator, so any line break it needs
     * must be part of it.
     */
    private final String header;

    public YamlConfigOverlay(JavaPlugin plugin, File baseFile, File overrideFile, String header) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.baseFile = Objects.requireNonNull(baseFile, "baseFile");
        this.overrideFile = Objects.requireNonNull(overrideFile, "overrideFile");
        this.header = header == null ? "" : header;
    }

    public void reloadFromDisk() {
        base = YamlConfiguration.loadConfiguration(baseFile);

        if (overrideFile.exists()) {
            overrides = YamlConfiguration.loadConfiguration(overrideFile);
        } else {
            overrides = new YamlConfiguration();
        }

        merge();
    }

    public FileConfiguration merged() {
        return merged;
    }

    /**
     * Returns the live object; edits made to it directly reach merged only after the next reload,
     * setOverride or clear call.
     */
    public YamlConfiguration overrides() {
        return overrides;
    }

    public File baseFile() {
        return baseFile;
    }

    public File overrideFile() {
        return overrideFile;
    }

    public void setOverride(String path, Object value) {
        if (path == null || path.isBlank()) return;
        overrides.set(path, value);
        merge();
    }

    public void clearOverride(String path) {
        if (path == null || path.isBlank()) return;
        // Setting null removes the key or whole subtree from the overrides, so the base values at
        // that path show through again in merged.
        overrides.set(path, null);
        merge();
    }

    public void clearSection(String path) {
        if (path == null || path.isBlank()) return;
        overrides.set(path, null);
        merge();
    }

    private void merge() {
        YamlConfiguration out = new YamlConfiguration();
        copyValues(base, out);
        copyValues(overrides, out);
        this.merged = out;
    }

    private void copyValues(FileConfiguration from, YamlConfiguration to) {
        if (from == null || to == null) return;
        // getKeys(true) lists nested paths too, so skipping sections and copying only leaves
        // merges per leaf; a section with no leaves never reaches merged.
        for (String key : from.getKeys(true)) {
            Object val = from.get(key);
            if (val == null) continue;
            if (val instanceof ConfigurationSection) continue;
            to.set(key, val);
        }
    }

    public void saveOverridesSoon(long delayTicks) {
        // Calling again before the delay ends cancels the earlier task and restarts the wait, so a
        // burst of edits ends in one write.
        if (delayTicks < 0L) delayTicks = 0L;

        if (pendingSave != null) {
            pendingSave.cancel();
            pendingSave = null;
        }

        pendingSave = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Cleared before saving so shutdown sees nothing pending and does not write a second
            // time.
            pendingSave = null;
            saveOverridesNowSafe();
        }, delayTicks);
    }

    public void saveOverridesNowSafe() {
        try {
            saveOverridesNow();
        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to save overrides file " + overrideFile.getName() + ": " + t.getMessage());
        }
    }

    public void saveOverridesNow() throws Exception {
        File folder = overrideFile.getParentFile();
        if (folder != null && !folder.exists()) {
            if (!folder.mkdirs()) {
                throw new IllegalStateException("Could not create folder: " + folder);
            }
        }

        String body = overrides.saveToString();
        // CREATE with TRUNCATE_EXISTING replaces the whole file with the current overrides.
        Files.writeString(overrideFile.toPath(), header + body, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Cancels any delayed save and writes at once, so edits still waiting on the debounce are not
     * lost when the plugin stops. With none waiting the file is left as it is, so an admin's edit
     * or deletion of it stands.
     */
    public void shutdown() {
        if (pendingSave != null) {
            pendingSave.cancel();
            pendingSave = null;
            saveOverridesNowSafe();
        }
    }
}
