package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Stand-in for the host API: a logger that tags each line with the plug-in's name. */
public final class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin plugin) {
        super(plugin.getClass().getName(), null);
        // Bukkit prefers plugin.yml's prefix here.
        prefix = "[" + plugin.getDescription().getName() + "] ";
        setParent(Logger.getLogger(""));
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
