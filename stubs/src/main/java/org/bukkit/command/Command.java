/*
 * A named command whose usage text starts empty, whereas Bukkit's Command(name) starts it as "/"
 * followed by the name.
 */
package org.bukkit.command;

import java.util.List;

/** Stand-in for the host API: a named command. */
public abstract class Command {
    private final String name;
    private String usage = "";

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage == null ? "" : usage; return this; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
