package standin.plugins.placeholderapi;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in plug-in: PlaceholderAPI. Expansions register themselves in PlaceholderExpansion's
 * registry; "/papi parse &lt;player|me&gt; &lt;text&gt;" replaces each %identifier_params% in the
 * text with what the expansion registered under that identifier answers for the player, and sends
 * the result (with '&amp;' colour codes) back. Placeholders no expansion answers stay as typed.
 */
public final class PlaceholderApiPlugin extends JavaPlugin implements CommandExecutor {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) return false;
        Player player = args[1].equalsIgnoreCase("me") && sender instanceof Player self ? self
                : Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage("Unknown player " + args[1]);
            return true;
        }
        sender.sendMessage(setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }

    /** The text with every answered placeholder replaced, then '&' codes translated. */
    private static String setPlaceholders(Player player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = PlaceholderExpansion.registered(m.group(1));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return ChatColor.translateAlternateColorCodes('&', out.toString());
    }
}
