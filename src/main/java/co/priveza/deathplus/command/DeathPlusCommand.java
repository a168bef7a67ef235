/*
 * Handles the admin command and its tab completion. Every path first requires one of four admin
 * permissions. With no arguments, a player gets the main GUI page and any other sender gets help;
 * otherwise the first argument picks a subcommand case-insensitively, and anything unknown falls
 * back to help. Subcommands reach the modules only through the plugin accessors and treat a null
 * spectate module as disabled, and reload may switch that module on at runtime. Tab completion
 * suggests the subcommand names and GUI page names by prefix.
 */
package co.priveza.deathplus.command;

import co.priveza.deathplus.DeathPlusPlugin;
import co.priveza.deathplus.util.Chat;
import co.priveza.deathplus.util.ServerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class DeathPlusCommand implements CommandExecutor, TabCompleter {

    /**
     * First-argument completion candidates; each one has a matching case in onCommand.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("gui", "reload", "status", "files", "help");

    private final DeathPlusPlugin plugin;

    public DeathPlusCommand(DeathPlusPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Any one of the four nodes grants full access, and both command handling and tab completion
     * check it.
     */
    private boolean hasAdmin(CommandSender sender) {
        return sender.hasPermission("deathplus.admin")
                || sender.hasPermission("deathsuite.admin")
                || sender.hasPermission("priveza.deathmessages.admin")
                || sender.hasPermission("deathspectate.admin");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!hasAdmin(sender)) {
            Chat.noPermission(sender, plugin);
            // Returning true even on denial keeps Bukkit from printing the plugin.yml usage text.
            return true;
        }

        if (args.length == 0) {
            if (sender instanceof Player p) {
                // The GUI manager is null before onEnable creates it and after onDisable clears
                // it, hence the guard.
                if (plugin.gui() != null) plugin.gui().openMain(p);
                else Chat.send(sender, plugin, "&cGUI is not ready yet.");
            } else {
                sendHelp(sender, label);
            }
            return true;
        }

        // Lower-casing lets "Reload" and "RELOAD" reach the same case below.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "help" -> {
                sendHelp(sender, label);
                return true;
            }
            case "gui" -> {
                if (!(sender instanceof Player p)) {
                    Chat.onlyPlayers(sender, plugin);
                    return true;
                }
                if (plugin.gui() == null) {
                    Chat.send(sender, plugin, "&cGUI is not ready yet.");
                    return true;
                }

                // Arguments beyond the second are ignored, and an unrecognised page name such as
                // "gui foo" opens the main page.
                if (args.length >= 2) {
                    String page = args[1].toLowerCase();
                    switch (page) {
                        case "messages", "deathmessages", "dm" -> plugin.gui().openMessages(p);
                        case "spectate", "deathspectate", "ds" -> plugin.gui().openSpectate(p);
                        case "main" -> plugin.gui().openMain(p);
                        default -> plugin.gui().openMain(p);
                    }
                } else {
                    plugin.gui().openMain(p);
                }
                return true;
            }
            case "reload" -> {
                // The main config is reloaded first, then the modules in start-up order.
                plugin.reloadConfig();

                if (plugin.deathMessages() != null) {
                    plugin.deathMessages().reload();
                }

                // Captured before the reload so the extra message below fires only when this
                // reload turned spectate on: for example, false before, tryEnable succeeds, true
                // after.
                boolean spectateWasEnabled = plugin.deathSpectate() != null;

                // Reload DeathSpectate if it is running, otherwise try enabling it now without a restart.
                if (plugin.deathSpectate() != null) {
                    plugin.deathSpectate().reload();
                } else {
                    // tryEnableDeathSpectate catches its own failures and returns false, so the
                    // command still replies and reports OFF.
                    plugin.tryEnableDeathSpectate();
                }
                boolean spectateNowEnabled = plugin.deathSpectate() != null;

                Chat.reloaded(sender, plugin);
                // The messages part of this line is fixed text; only the spectate part reflects
                // live state.
                Chat.send(sender, plugin, "&7Modules: &fDeathMessages=&aON&7, DeathSpectate=" + (spectateNowEnabled ? "&aON" : "&cOFF"));
                if (!spectateWasEnabled && spectateNowEnabled) {
                    Chat.send(sender, plugin, "&aDeathSpectate is now enabled.");
                }
                return true;
            }
            case "status" -> {
                String version = plugin.getDescription().getVersion();
                String mc = ServerInfo.minecraftVersion();

                // Starts at true and becomes false when the module is null or settings.enabled is
                // false; if reading the config throws, the true default remains.
                boolean dmEnabled = true;
                try { dmEnabled = plugin.deathMessages() != null && plugin.deathMessages().getConfig().getBoolean("settings.enabled", true); } catch (Throwable ignored) {}
                boolean dsEnabled = plugin.deathSpectate() != null;

                // Stays 0 when spectate is off, its session manager is null or counting throws; it
                // is printed only when spectate is enabled.
                int activeSessions = 0;
                try {
                    if (plugin.deathSpectate() != null && plugin.deathSpectate().sessionManager() != null) {
                        activeSessions = plugin.deathSpectate().sessionManager().getActiveCount();
                    }
                } catch (Throwable ignored) {}

                Chat.send(sender, plugin, "&7DeathPlus &fv" + version + " &7(Minecraft " + mc + ")");
                // Branding line (also used in /deathplus help)
                String authors = plugin.getDescription().getAuthors().isEmpty() ? "ExampleDev" : String.join(", ", plugin.getDescription().getAuthors());
                String website = plugin.getDescription().getWebsite();
                if (website == null || website.isBlank()) website = "deathplus.example";
                // A website given with an http or https prefix is shown without it.
                website = website.replace("https://", "").replace("http://", "");
                Chat.send(sender, plugin, "&7By &f" + authors + " &8• &f" + website);
                Chat.send(sender, plugin, "&7Data folder: &f" + plugin.getDataFolder().getPath());
                Chat.send(sender, plugin, "&7DeathMessages: " + (dmEnabled ? "&aENABLED" : "&cDISABLED") + " &8(file: death-messages.yml)");
                Chat.send(sender, plugin, "&7DeathSpectate: " + (dsEnabled ? "&aENABLED" : "&cDISABLED") + " &8(file: death-spectate.yml)");
                if (dsEnabled) {
                    Chat.send(sender, plugin, "&7Active spectate sessions: &f" + activeSessions);
                }
                return true;
            }
            // Prints fixed file names only; nothing here checks that the files exist.
            case "files" -> {
                Chat.send(sender, plugin, "&7Plugin folder: &f" + plugin.getDataFolder().getPath());
                Chat.send(sender, plugin, "&7Main config: &fconfig.yml");
                Chat.send(sender, plugin, "&7DeathMessages: &fdeath-messages.yml");
                Chat.send(sender, plugin, "&7DeathMessages overrides (in-game changes): &fdeath-messages-overrides.yml");
                Chat.send(sender, plugin, "&7DeathSpectate: &fdeath-spectate.yml");
                Chat.send(sender, plugin, "&7DeathSpectate overrides (in-game changes): &fdeath-spectate-overrides.yml");
                Chat.send(sender, plugin, "&7DeathSpectate data (internal): &fdeath-spectate-data.yml");
                Chat.send(sender, plugin, "&7Tip: delete an overrides file to undo in-game edits.");
                return true;
            }
            // Unknown subcommands show help rather than an error.
            default -> {
                sendHelp(sender, label);
                return true;
            }
        }
    }

    /**
     * Uses the label the sender typed, so when the command is invoked through an alias, that alias
     * appears in every listed command line.
     */
    private void sendHelp(CommandSender sender, String label) {
        String ver = plugin.getDescription().getVersion();
        Chat.send(sender, plugin, "&cDeathPlus &7v" + ver);
        // Branding (same format as /deathplus status)
        String authors = plugin.getDescription().getAuthors().isEmpty() ? "ExampleDev" : String.join(", ", plugin.getDescription().getAuthors());
        String website = plugin.getDescription().getWebsite();
        if (website == null || website.isBlank()) website = "deathplus.example";
        website = website.replace("https://", "").replace("http://", "");
        Chat.sendNoPrefix(sender, "&7By &f" + authors + " &8• &f" + website);
        Chat.sendNoPrefix(sender, "&7Quick setup: &f/" + label + " gui &7(in-game) or edit configs in &fplugins/DeathPlus/");
        // Sent directly with ChatColor constants instead of through the Chat helper used
        // elsewhere.
        sender.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------------------");
        Chat.sendNoPrefix(sender, "&7Commands:");
        Chat.sendNoPrefix(sender, "&f/" + label + " &7- open the settings GUI");
        Chat.sendNoPrefix(sender, "&f/" + label + " gui &7[main|messages|spectate]");
        Chat.sendNoPrefix(sender, "&f/" + label + " reload &7- reload all configs");
        Chat.sendNoPrefix(sender, "&f/" + label + " status &7- show module status");
        Chat.sendNoPrefix(sender, "&f/" + label + " files &7- show config file names");
        Chat.sendNoPrefix(sender, "&f/" + label + " help &7- show this help");
        Chat.sendNoPrefix(sender, "&7Permission: &fdeathplus.admin");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without admin rights get no suggestions at all.
        if (!hasAdmin(sender)) return Collections.emptyList();

        if (args.length == 1) {
            return partialMatches(args[0], SUBCOMMANDS);
        }
        // Only the gui subcommand completes a second argument; the aliases dm and ds are accepted
        // by onCommand but never suggested.
        if (args.length == 2 && args[0].equalsIgnoreCase("gui")) {
            return partialMatches(args[1], Arrays.asList("main", "messages", "spectate"));
        }
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix filter that keeps each option's original casing and returns a new
     * list each time; a null or blank token returns a copy of all options. For example, "RE"
     * against SUBCOMMANDS yields [reload].
     */
    private List<String> partialMatches(String token, List<String> options) {
        if (options == null) return Collections.emptyList();
        if (token == null || token.isBlank()) return new ArrayList<>(options);
        String lower = token.toLowerCase();
        List<String> out = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase().startsWith(lower)) out.add(opt);
        }
        return out;
    }
}
