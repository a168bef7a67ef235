/*
 * Bukkit plugin entry point that ties two modules, a settings GUI and the admin command to one
 * data folder. On enable it first copies files from older plugin folders. It then writes any
 * missing default files and loads each module's YAML. The messages module is enabled
 * unconditionally, while the spectate module is kept only if its enable call returns true; the GUI
 * and the command handler are created after that. The spectate field stays null while that module
 * is off, and tryEnableDeathSpectate can fill it later. On disable the GUI is closed first, then
 * spectate, then messages, and each field is cleared to null.
 */
package co.priveza.deathplus;

import co.priveza.deathmessages.DeathMessagesModule;
import co.priveza.deathplus.command.DeathPlusCommand;
import co.priveza.deathplus.gui.DeathPlusGuiManager;
import co.priveza.deathplus.util.ServerInfo;
import co.priveza.deathspectate.DeathSpectateModule;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class DeathPlusPlugin extends JavaPlugin {

    /**
     * Null before onEnable runs and again after onDisable clears it.
     */
    private DeathMessagesModule deathMessages;
    /**
     * Null whenever the spectate module is not running; the command code reads this through
     * deathSpectate() to report ON or OFF.
     */
    private DeathSpectateModule deathSpectate;
    private DeathPlusGuiManager gui;

    @Override
    public void onEnable() {
        // Migrate data from legacy DeathSuite folder names (if present) before we load configs.
        migrateFromLegacyFolders();

        // Base config
        saveDefaultConfig();
        // Reloading after saveDefaultConfig makes getConfig reflect the file now on disk,
        // including one copied by the migration above.
        reloadConfig();

        // Ensure all module files exist in our single folder
        ensureResource("death-messages.yml");
        ensureResource("death-spectate.yml");

        // Load DeathMessages (required)
        File dmFile = new File(getDataFolder(), "death-messages.yml");
        // Bukkit's loadConfiguration returns an empty configuration rather than throwing when the
        // file cannot be read.
        FileConfiguration dmCfg = YamlConfiguration.loadConfiguration(dmFile);
        deathMessages = new DeathMessagesModule(this, dmFile, dmCfg);
        deathMessages.enable();

        // Load DeathSpectate (optional)
        File dsFile = new File(getDataFolder(), "death-spectate.yml");
        FileConfiguration dsCfg = YamlConfiguration.loadConfiguration(dsFile);
        DeathSpectateModule candidate = new DeathSpectateModule(this, dsFile, dsCfg);
        // On a false return the candidate is dropped and the field stays null, so every later null
        // check treats spectate as disabled.
        if (candidate.enable()) {
            deathSpectate = candidate;
        } else {
            deathSpectate = null;
            getLogger().warning("DeathSpectate failed to enable. DeathMessages is still running.");
        }

        gui = new DeathPlusGuiManager(this);

        // getCommand returns null when plugin.yml does not declare the command; one handler
        // instance serves both execution and tab completion.
        PluginCommand cmd = getCommand("deathplus");
        if (cmd != null) {
            DeathPlusCommand handler = new DeathPlusCommand(this);
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        } else {
            getLogger().warning("Command 'deathplus' is missing from plugin.yml");
        }

        // Logger lines are plain text, without color codes.
        getLogger().info(describeStartup());
        getLogger().info("Modules: DeathMessages=ENABLED, DeathSpectate=" + (deathSpectate != null ? "ENABLED" : "DISABLED"));
    }

    /**
     * Builds the single startup log line from plugin.yml values, falling back when the authors
     * list is null or empty or the website is blank; for example, authors [A, B] become "by A, B".
     */
    private String describeStartup() {
        String version = getDescription().getVersion();
        List<String> authors = getDescription().getAuthors();
        String authorStr = (authors == null || authors.isEmpty()) ? "unknown" : String.join(", ", authors);
        String website = getDescription().getWebsite();
        if (website == null || website.isBlank()) website = "deathplus.example";

        return "DeathPlus v" + version + " by " + authorStr + " | " + website + " | minecraft=" + ServerInfo.minecraftVersion();
    }

    @Override
    public void onDisable() {
        // Close any open GUI inventories.
        if (gui != null) {
            // Errors while closing are swallowed so that the module shutdown below still runs.
            try {
                gui.closeAll();
            } catch (Throwable ignored) {}
            gui = null;
        }

        // Spectate is shut down before messages, the reverse of start-up order; a failure is
        // logged with its stack trace but does not stop the next step.
        if (deathSpectate != null) {
            try { deathSpectate.disable(); } catch (Throwable t) {
                getLogger().severe("Error disabling DeathSpectate: " + t.getMessage());
                t.printStackTrace();
            }
            deathSpectate = null;
        }

        if (deathMessages != null) {
            try { deathMessages.disable(); } catch (Throwable t) {
                getLogger().severe("Error disabling DeathMessages: " + t.getMessage());
                t.printStackTrace();
            }
            deathMessages = null;
        }
    }

    public DeathMessagesModule deathMessages() {
        return deathMessages;
    }

    public DeathSpectateModule deathSpectate() {
        return deathSpectate;
    }

    public DeathPlusGuiManager gui() {
        return gui;
    }

    /**
     * Attempts to enable the DeathSpectate module at runtime.
     * Returns true if the module is already running or was enabled now.
     */
    public boolean tryEnableDeathSpectate() {
        if (deathSpectate != null) return true;
        // The YAML is read fresh from disk on each call, so edits made since start-up are used; an
        // exception or a false return leaves the field null and yields false.
        try {
            File dsFile = new File(getDataFolder(), "death-spectate.yml");
            org.bukkit.configuration.file.FileConfiguration dsCfg = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(dsFile);
            DeathSpectateModule candidate = new DeathSpectateModule(this, dsFile, dsCfg);
            if (candidate.enable()) {
                this.deathSpectate = candidate;
                getLogger().info("DeathSpectate enabled.");
                return true;
            }
        } catch (Throwable t) {
            getLogger().warning("Failed to enable DeathSpectate: " + t.getMessage());
        }
        return false;
    }

    /**
     * Creates the data folder if needed, then copies the bundled resource only when no file of
     * that name exists, so user edits are not replaced.
     */
    private void ensureResource(String name) {
        // Ensure the data folder exists first.
        if (!getDataFolder().exists()) {
            boolean ok = getDataFolder().mkdirs();
            if (!ok) {
                getLogger().warning("Could not create plugin data folder: " + getDataFolder());
            }
        }

        File out = new File(getDataFolder(), name);
        if (!out.exists()) {
            saveResource(name, false);
        }
    }

    /**
     * Migrate data from older suite builds that used a different plugin folder (e.g., DeathSuite).
     * Each file is copied once, only when the new folder doesn't contain it yet.
     * Only the base configs and the data file are migrated (not the *-overrides.yml files).
     */
    private void migrateFromLegacyFolders() {
        try {
            File newFolder = getDataFolder();

            // Legacy folders are looked up as siblings of this plugin's data folder; without a
            // parent there is nowhere to look.
            File pluginsFolder = newFolder.getParentFile();
            if (pluginsFolder == null) return;

            // Checked in this order. Since copyIfMissing skips existing targets, PRIVEZA-DeathSuite
            // wins over DeathSuite when both hold the same file.
            String[] legacy = new String[]{"PRIVEZA-DeathSuite", "DeathSuite"};
            for (String legacyName : legacy) {
                File legacyFolder = new File(pluginsFolder, legacyName);
                // Absent legacy folders are skipped, so the new folder is only created here when
                // at least one legacy folder exists.
                if (!legacyFolder.isDirectory()) continue;

                if (!newFolder.exists()) {
                    if (!newFolder.mkdirs()) {
                        getLogger().warning("Could not create plugin data folder: " + newFolder);
                        // Returning ends the whole migration, since no copy could land without the
                        // target folder.
                        return;
                    }
                }

                copyIfMissing(new File(legacyFolder, "config.yml"), new File(newFolder, "config.yml"));
                copyIfMissing(new File(legacyFolder, "death-messages.yml"), new File(newFolder, "death-messages.yml"));
                copyIfMissing(new File(legacyFolder, "death-spectate.yml"), new File(newFolder, "death-spectate.yml"));
                // Internal data file (used by Death Spectate)
                copyIfMissing(new File(legacyFolder, "death-spectate-data.yml"), new File(newFolder, "death-spectate-data.yml"));
            }
        } catch (Throwable t) {
            // Any unexpected error is only logged, and start-up continues with whatever was
            // already copied.
            getLogger().warning("Legacy data migration failed: " + t.getMessage());
        }
    }

    /**
     * Copies only when the target is absent and the source is a regular file; Files.copy without
     * options refuses to overwrite, and each failure is logged per file so that the remaining
     * copies still run.
     */
    private void copyIfMissing(File from, File to) {
        if (to.exists()) return;
        if (!from.exists() || !from.isFile()) return;
        try {
            Files.copy(from.toPath(), to.toPath());
            getLogger().info("Migrated legacy file: " + from.getName());
        } catch (Throwable t) {
            getLogger().warning("Failed to migrate " + from.getName() + ": " + t.getMessage());
        }
    }
}
