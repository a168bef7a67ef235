package co.priveza.deathplus.util;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Utility functions for chat + message formatting. */
public final class Chat {
    private Chat() {}

    // Default Death+ chat prefix
    private static final String HARD_PREFIX = "&8[&c☠&8]&7 ";

    /**
     * Null becomes an empty string, so callers can concatenate the result without checks; only '&'
     * codes are translated, and text that already uses '§' passes through unchanged.
     */
    public static String color(String s) {
        if (s == null) return "";
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Returns the resolved chat prefix.
     *
     * Notes:
     * - The Death+ prefix is **hard-coded** (not config editable).
     * - The `JavaPlugin` parameter is not used.
     */
    public static String prefix(JavaPlugin plugin) {
        return color(HARD_PREFIX);
    }

    /**
     * Sends a message with the prefix.
     *
     * If the sender is a player and Spigot's chat API is available, the first icon (☠)
     * will get a click + hover "open website" decoration.
     */
    public static void send(CommandSender sender, JavaPlugin plugin, String message) {
        if (sender == null) return;

        // The prefix comes before the message so the ☠ in it is normally the first icon the
        // decorator finds, even when the message also holds one.
        String full = prefix(plugin) + color(message);

        if (sender instanceof Player p) {
            try {
                // Any Throwable, including a missing Spigot class at runtime, drops to the plain
                // sendMessage below, so a player always gets the text in one form or the other.
                p.spigot().sendMessage(RichPrefix.decorateFirstIcon(full, plugin));
                return;
            } catch (Throwable ignored) {
                // Fall back to legacy chat if the Spigot chat API isn't available.
            }
        }

        sender.sendMessage(full);
    }

    /** Sends a message WITHOUT any prefix / icon decoration. */
    public static void sendNoPrefix(CommandSender sender, String message) {
        if (sender == null) return;
        sender.sendMessage(color(message));
    }

    public static void noPermission(CommandSender sender, JavaPlugin plugin) {
        // A null plugin skips the config lookup and uses the built-in text; the same text is also
        // the default when the config key is missing.
        String msg = plugin == null
                ? "&cYou don't have permission to use this."
                : plugin.getConfig().getString("messages.no-permission", "&cYou don't have permission to use this.");
        send(sender, plugin, msg);
    }

    public static void onlyPlayers(CommandSender sender, JavaPlugin plugin) {
        String msg = plugin == null
                ? "&cOnly players can use this command."
                : plugin.getConfig().getString("messages.only-players", "&cOnly players can use this command.");
        send(sender, plugin, msg);
    }

    public static void reloaded(CommandSender sender, JavaPlugin plugin) {
        String msg = plugin == null
                ? "&aReloaded configuration."
                : plugin.getConfig().getString("messages.reloaded", "&aReloaded configuration.");
        send(sender, plugin, msg);
    }
}
