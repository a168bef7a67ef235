package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/**
 * Stand-in for the host API: the base class of a plug-in's main class. The server creates it with
 * the no-argument constructor and then hands it its description, folder and source with
 * {@link #init}, as a server's plug-in loader does.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File source;
    private Map<String, PluginCommand> commands = Collections.emptyMap();
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called once by the stand-in server's loader, before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File source,
                           Map<String, PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.source = source;
        this.commands = commands;
        this.logger = new PluginLogger(this);
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final Server getServer() { return server; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }

    @Override public void onEnable() {}
    @Override public void onDisable() {}

    /** Enables or disables the plug-in once; an exception from onEnable leaves it disabled. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    public PluginCommand getCommand(String name) {
        // Lower-cases by the default locale; Bukkit uses Locale.ENGLISH and also tries the
        // plugin-prefixed name.
        return commands.get(name.toLowerCase());
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder again. */
    public void reloadConfig() {
        // Bukkit also sets the jar's config.yml as defaults; this stub loads the file alone.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Opens a file packed in this plug-in's own jar (or class folder); null when it has none. */
    public InputStream getResource(String name) {
        try {
            if (source.isDirectory()) {
                File f = new File(source, name);
                return f.isFile() ? Files.newInputStream(f.toPath()) : null;
            }
            JarFile jar = new JarFile(source);
            var entry = jar.getEntry(name);
            if (entry == null) {
                jar.close();
                return null;
            }
            byte[] bytes;
            try (InputStream in = jar.getInputStream(entry)) {
                bytes = in.readAllBytes();
            } finally {
                jar.close();
            }
            return new java.io.ByteArrayInputStream(bytes);
        } catch (IOException e) {
            return null;
        }
    }

    /** As on a server: a name the jar does not hold is an IllegalArgumentException. */
    public void saveResource(String name, boolean replace) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        File out = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found in " + source);
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }
}
