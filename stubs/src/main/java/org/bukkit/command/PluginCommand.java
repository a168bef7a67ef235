package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** Stand-in for the host API: a command declared in a plug-in's plugin.yml. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** As on a server: a disabled plug-in or a missing executor runs nothing; false prints the usage. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException when the plug-in is disabled and defaults the executor to
        // the plug-in.
        if (!owner.isEnabled() || executor == null) return false;
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) sender.sendMessage(getUsage().replace("<command>", label));
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : (executor instanceof TabCompleter t ? t : null);
        if (c == null || !owner.isEnabled()) return List.of();
        List<String> out = c.onTabComplete(sender, this, alias, args);
        return out == null ? List.of() : out;
    }
}
