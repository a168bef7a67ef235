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
        String stripped = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', s));
        return stripped == null ? "" : stripped;
    }

    /**
     * Replaces each {key} token whose key is in the map with its value (a null value gives "").
     * Unknown tokens are left as written. The template is scanned once, so a value that itself
     * contains "{player}" is not replaced again.
     */
    public static String applyPlaceholders(String template, Map<String, String> ph) {
        if (template == null) return "";
        if (ph == null || ph.isEmpty()) return template;

        StringBuilder out = new StringBuilder(template.length());
        int i = 0;
        while (i < template.length()) {
            int open = template.indexOf('{', i);
            if (open < 0) break;
            int close = template.indexOf('}', open + 1);
            if (close < 0) break;

            String key = template.substring(open + 1, close);
            if (ph.containsKey(key)) {
                String value = ph.get(key);
                out.append(template, i, open).append(value == null ? "" : value);
                i = close + 1;
            } else {
                // Keep the '{' and rescan just after it, so "{{player}" still finds "{player}".
                out.append(template, i, open + 1);
                i = open + 1;
            }
        }
        out.append(template, i, template.length());
        return out.toString();
    }
}
