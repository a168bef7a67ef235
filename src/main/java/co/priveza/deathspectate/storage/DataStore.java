package co.priveza.deathspectate.storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Internal state that must survive a restart, kept in death-spectate-data.yml: the players who
 * quit mid-session and are sent to spawn on their next join, as a list of UUID strings under
 * {@value #FORCE_SPAWN_KEY}.
 */
public final class DataStore {

    private static final String FORCE_SPAWN_KEY = "force-spawn";

    private final JavaPlugin owner;
    private final File file;

    // Starts empty; the module calls reload() right after construction.
    private YamlConfiguration data = new YamlConfiguration();
    /**
     * Insertion order keeps the saved list stable, and duplicate ids collapse.
     */
    private final Set<UUID> forceSpawnPlayers = new LinkedHashSet<>();

    public DataStore(JavaPlugin owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    /**
     * Re-reads the file. A missing file reads as empty; entries that are not valid UUIDs are
     * skipped so one hand-edited typo does not lose the rest.
     */
    public void reload() {
        // loadConfiguration logs a missing or unreadable file and returns an empty configuration,
        // so this does not throw.
        data = YamlConfiguration.loadConfiguration(file);
        // Cleared first so that entries removed from the file do not linger from the previous
        // load.
        forceSpawnPlayers.clear();
        for (String raw : data.getStringList(FORCE_SPAWN_KEY)) {
            if (raw == null || raw.isBlank()) continue;
            try {
                forceSpawnPlayers.add(UUID.fromString(raw.trim()));
            } catch (IllegalArgumentException ignored) {
                // Not a UUID: skip it.
            }
        }
    }

    /** A new mutable copy; changes take effect only through setForceSpawnPlayers. */
    public Set<UUID> getForceSpawnPlayers() {
        // Callers edit the copy; only setForceSpawnPlayers changes the set and saves it.
        return new LinkedHashSet<>(forceSpawnPlayers);
    }

    /**
     * Replaces the set and saves the file at once, so a marker set just before a crash or restart
     * is not lost. Null clears the set.
     */
    public void setForceSpawnPlayers(Set<UUID> players) {
        // Null ids are dropped, so toString below cannot fail.
        forceSpawnPlayers.clear();
        if (players != null) {
            for (UUID id : players) {
                if (id != null) forceSpawnPlayers.add(id);
            }
        }

        List<String> raw = new ArrayList<>(forceSpawnPlayers.size());
        for (UUID id : forceSpawnPlayers) raw.add(id.toString());
        // Stored as strings because reload parses them back with UUID.fromString.
        data.set(FORCE_SPAWN_KEY, raw);
        try {
            data.save(file);
        } catch (IOException e) {
            // The in-memory set still holds the change, so this session behaves correctly; only
            // persistence across a restart is lost.
            owner.getLogger().warning("Could not save " + file.getName() + ": " + e.getMessage());
        }
    }
}
