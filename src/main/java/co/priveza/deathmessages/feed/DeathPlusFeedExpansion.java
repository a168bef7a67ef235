/*
 * PlaceholderAPI expansion that answers placeholders of the form feed_<slot>_<field> under the
 * "deathplus" identifier. onPlaceholderRequest parses the text, fetches the viewer's entry from
 * DeathFeedService and returns one of its fields. It returns empty text when the format, the
 * player or the entry is missing.
 */
package co.priveza.deathmessages.feed;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class DeathPlusFeedExpansion extends PlaceholderExpansion {
    private final JavaPlugin plugin;
    private final DeathFeedService feedService;

    public DeathPlusFeedExpansion(JavaPlugin plugin, DeathFeedService feedService) {
        this.plugin = plugin;
        this.feedService = feedService;
    }

    @Override
    public String getIdentifier() {
        return "deathplus";
    }

    @Override
    public String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public String getVersion() {
        return plugin == null ? "1.1.1" : plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (params == null || !params.toLowerCase(Locale.ROOT).startsWith("feed_")) {
            return "";
        }

        ParsedPlaceholder parsed = parse(params);
        if (parsed == null) {
            return "";
        }

        DeathFeedEntry entry = feedService != null && player != null ? feedService.getEntry(player, parsed.slot) : null;
        if (entry == null) {
            // The "visible" field reports "0" for an empty slot, so a HUD can hide that row; every
            // other field gives empty text.
            return parsed.field.equals("visible") ? "0" : "";
        }

        return switch (parsed.field) {
            case "visible" -> "1";
            case "source" -> entry.getSource();
            case "victim" -> entry.getVictim();
            case "icon" -> entry.getIcon();
            case "message" -> entry.getMessage();
            case "cause" -> entry.getCause();
            case "weapon_id" -> entry.getWeaponId();
            case "weapon_name" -> entry.getWeaponName();
            default -> "";
        };
    }

    private ParsedPlaceholder parse(String params) {
        // The limit of 3 keeps later underscores in the field. For example, "feed_2_weapon_name"
        // splits into "feed", "2" and "weapon_name".
        String[] parts = params.split("_", 3);
        if (parts.length < 3 || !"feed".equalsIgnoreCase(parts[0])) {
            return null;
        }
        int slot;
        try {
            slot = Integer.parseInt(parts[1]);
        } catch (NumberFormatException ex) {
            return null;
        }
        // Slots outside 1..5 are rejected, matching the service's cap of five entries.
        if (slot < 1 || slot > 5) {
            return null;
        }
        String field = parts[2].toLowerCase(Locale.ROOT);
        return new ParsedPlaceholder(slot, field);
    }

    private record ParsedPlaceholder(int slot, String field) {}
}
