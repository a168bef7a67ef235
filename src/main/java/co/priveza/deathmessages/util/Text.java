package co.priveza.deathmessages.util;

import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Text helpers for death messages. Every method is null-safe and returns "" rather than null, so
 * callers can chain string calls on the result without checks.
 */
public final class Text {

    private Text() {
    }

    /** Translates '&' colour codes to '§'; null becomes "". */
    public static String color(String s) {
        if (s == null) return "";
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Removes both '&' and '§' colour codes: '&' codes are translated first so one strip removes
     * both kinds. A bare '&' that starts no valid code is kept. Null becomes "".
     */
    public static String stripColor(String s) {
        if (s == null) return "";
        // Order matters: stripping before translating would leave the '&' codes in the text.
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', s));
    }

    /**
     * Turns an enum constant name into readable words, e.g. WITHER_SKELETON becomes "Wither
     * Skeleton". A name with no letters or digits between its underscores (such as "_") is
     * returned unchanged, because MobKeyResolver relies on a non-empty result for non-empty input.
     */
    public static String prettyEnumName(String enumName) {
        if (enumName == null) return "";

        StringBuilder out = new StringBuilder();
        // Splits on runs of underscores and whitespace. A leading separator yields an empty first
        // part, which is skipped below.
        for (String part : enumName.split("[_\\s]+")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                // Locale.ROOT keeps the lower-casing independent of the server's default locale.
                out.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        // For "_" every part is empty, so the input is returned as it is rather than "".
        return out.length() == 0 ? enumName : out.toString();
    }

    /**
     * The item's custom display name (colours kept) if it has one, else its readable material name
     * such as "Diamond Sword". Null and air give def, which callers use to mean "no weapon".
     */
    public static String itemName(ItemStack item, String def) {
        if (!isNonAir(item)) return def;
        if (isCustomNamed(item)) {
            // isCustomNamed has already confirmed meta with a display name.
            return item.getItemMeta().getDisplayName();
        }
        // e.g. DIAMOND_SWORD gives "Diamond Sword".
        return prettyEnumName(item.getType().name());
    }

    /** True when the item has meta carrying a display name; null-safe. */
    public static boolean isCustomNamed(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName();
    }

    /** True for a real item: not null and not any kind of air (AIR, CAVE_AIR, VOID_AIR). */
    public static boolean isNonAir(ItemStack item) {
        if (item == null) return false;
        Material type = item.getType();
        // isAir covers every air variant, so new air types need no change here.
        return type != null && !type.isAir();
    }
}
