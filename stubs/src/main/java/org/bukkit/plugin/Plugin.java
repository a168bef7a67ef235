package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** Stand-in for the host API: a loaded plug-in. */
public interface Plugin {
    String getName();
    boolean isEnabled();
    File getDataFolder();
    Logger getLogger();
    PluginDescriptionFile getDescription();
    Server getServer();
    void onEnable();
    void onDisable();
}
