package co.priveza.deathspectate.util;

import java.util.Map;

import org.bukkit.ChatColor;

/** Text helpers for the spectate UI; null input gives "" so results can be chained. */
public final class Text {

    private Text() {
    }

    /** Translates '&' colour codes to '§'; null becomes "". */
    public static String color(String s) {
        if (s == null) return "";
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Removes both '&' and '§' colour codes ('&' codes are translated first, so one strip removes
     * both kinds); null becomes "".
     */
    public static String stripColor(String s) {
        if (s == null) return "";
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', s));
    }

    /** Replaces each {key} token whose key is in the map with its value (a null value gives ""). */
    public static String applyPlaceholders(String template, Map<String, String> ph) {
        if (template == null) return "";
        // A null map leaves the template untouched rather than returning "".
        if (ph == null) return template;
        String out = template;
        for (Map.Entry<String, String> e : ph.entrySet()) {
            // String.replace is literal, so values need no escaping. Entries apply in map order,
            // so a value that contains another {key} may be replaced again.
            out = out.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
        }
        return out;
    }
}
