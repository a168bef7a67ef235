/*
 * Turns a legacy §-coded chat string into Spigot chat components so that the first ☠ becomes a
 * clickable icon with a tooltip and, optionally, one exact substring gets its own tooltip.
 * decorateMessage walks the string once, cutting it into plain chunks and at most two tokens;
 * plain chunks go through fromLegacyText, while tokens get hover or click events attached. Each
 * fromLegacyText call starts unformatted, so LegacyState re-scans the string up to each cut and
 * supplies the colour and formats in effect there. applyBranding takes the icon's click target
 * from clickUrl and its tooltip from hoverText.
 */
package co.priveza.deathplus.util;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Adds click + hover interaction to the prefix icon (☠) in Death+ messages.
 */
public final class RichPrefix {
    private RichPrefix() {}

    private static final char ICON = '☠';

    // Fallback only (used if plugin.yml website is missing)
    private static final String FALLBACK_URL = "https://server.example";

    /** Rebuild a message with Spigot chat components so only the first ☠ gets hover/click. */
    public static BaseComponent[] decorateFirstIcon(String legacyMessage, JavaPlugin plugin) {
        // A blank hover target fails the hasHoverTarget check below, so only the icon is
        // decorated.
        return decorateMessage(legacyMessage, plugin, "", "");
    }

    /**
     * Rebuilds a legacy message into Spigot components:
     * - the first ☠ occurrence gets a click URL and a branding tooltip
     * - the first occurrence of an optional exact substring gets the given hover text
     *
     * <p>The hover text supports legacy color codes using '&'.</p>
     */
    public static BaseComponent[] decorateMessage(String legacyMessage,
                                                  JavaPlugin plugin,
                                                  String hoverTargetText,
                                                  String hoverText) {
        if (legacyMessage == null) legacyMessage = "";

        // Only the first icon and the first match of the target are ever decorated; later
        // occurrences stay inside plain chunks.
        int iconIdx = legacyMessage.indexOf(ICON);
        boolean hasHoverTarget = hoverTargetText != null && !hoverTargetText.isBlank();
        int hoverIdx = hasHoverTarget ? legacyMessage.indexOf(hoverTargetText) : -1;
        // hoverLen stays 0 when there is no match, which the token branch below checks before
        // cutting a substring.
        int hoverLen = (hoverIdx >= 0) ? hoverTargetText.length() : 0;

        // With nothing to decorate, the whole message is converted in one call, the same as plain
        // legacy text.
        if (iconIdx < 0 && hoverIdx < 0) {
            return TextComponent.fromLegacyText(legacyMessage);
        }

        List<BaseComponent> out = new ArrayList<>();

        int cursor = 0;
        boolean iconDone = false;
        boolean hoverDone = false;

        // Each pass emits the plain text from cursor up to the nearer pending token, then the
        // token, and moves cursor past it. Example with "§8[§c☠§8]§7 hi": iconIdx is 5, so the
        // first pass appends "§8[§c" and a red ☠ component and sets cursor to 6; the second pass
        // finds no token, takes the state at 6 (§c) and appends "§c§8]§7 hi".
        while (cursor < legacyMessage.length()) {
            // Tokens already emitted or lying behind the cursor count as absent (-1), and the
            // nearer of the remaining ones is taken.
            int nextIcon = (!iconDone && iconIdx >= cursor) ? iconIdx : -1;
            int nextHover = (!hoverDone && hoverIdx >= cursor) ? hoverIdx : -1;
            int next = -1;
            if (nextIcon >= 0 && nextHover >= 0) next = Math.min(nextIcon, nextHover);
            else if (nextIcon >= 0) next = nextIcon;
            else if (nextHover >= 0) next = nextHover;

            // Plain text after a token starts with the colours in effect at its position, which
            // the token's own components no longer carry.
            String stateAtCursor = LegacyState.parseUpTo(legacyMessage, cursor).asLegacyPrefix();
            if (next < 0) {
                appendLegacy(out, stateAtCursor + legacyMessage.substring(cursor));
                break;
            }

            if (next > cursor) {
                appendLegacy(out, stateAtCursor + legacyMessage.substring(cursor, next));
            }

            LegacyState stateAtToken = LegacyState.parseUpTo(legacyMessage, next);

            // Hover target substring
            if (!hoverDone && next == hoverIdx && hoverLen > 0 && next + hoverLen <= legacyMessage.length()) {
                String tokenText = legacyMessage.substring(next, next + hoverLen);
                // The state prefix keeps the token's colour; the token may still split into
                // several components at its own codes.
                BaseComponent[] tokenComps = TextComponent.fromLegacyText(stateAtToken.asLegacyPrefix() + tokenText);
                applyInlineHover(tokenComps, hoverText);
                for (BaseComponent comp : tokenComps) {
                    if (comp != null) out.add(comp);
                }
                cursor = next + hoverLen;
                hoverDone = true;

                // if the icon was inside this substring, treat it as consumed too
                if (!iconDone && iconIdx >= next && iconIdx < cursor) {
                    iconDone = true;
                }
                continue;
            }

            // First icon token (☠)
            if (!iconDone && next == iconIdx) {
                // Built directly instead of through fromLegacyText, so the state at the token is
                // applied by applyTo rather than as a code prefix.
                TextComponent iconComp = new TextComponent(String.valueOf(ICON));
                stateAtToken.applyTo(iconComp); // keep any colors/format already applied at this location
                applyBranding(iconComp, plugin);
                out.add(iconComp);
                cursor = next + 1;
                iconDone = true;
                continue;
            }

            // Emits one character as plain text and steps past it, so every pass advances the
            // cursor.
            appendLegacy(out, legacyMessage.substring(next, next + 1));
            cursor = next + 1;
        }

        return out.toArray(new BaseComponent[0]);
    }

    /**
     * Uses the plugin description's website, falling back to FALLBACK_URL when the plugin,
     * description or value is missing or blank, or when reading it throws.
     */
    private static String clickUrl(JavaPlugin plugin) {
        String url = null;
        try {
            if (plugin != null) {
                PluginDescriptionFile desc = plugin.getDescription();
                if (desc != null) url = desc.getWebsite();
            }
        } catch (Throwable ignored) {
            // ignore
        }

        if (url == null || url.isBlank()) {
            url = FALLBACK_URL;
        }

        // Ensure scheme exists so clicking opens a browser
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "https://" + url;
        }
        return url;
    }

    private static BaseComponent[] hoverText(JavaPlugin plugin) {
        String line1Raw = "&cDeath+ &7by &fPluginAuthor";
        String line2Raw = "&7Server ip: &bserver.example";
        // The newline splits the tooltip into two lines; & codes are translated to § first because
        // fromLegacyText reads only §.
        return TextComponent.fromLegacyText(Chat.color(line1Raw + "\n" + line2Raw));
    }

    private static void applyBranding(TextComponent iconComponent, JavaPlugin plugin) {
        String url = clickUrl(plugin);

        iconComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        iconComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverText(plugin)));
    }

    /**
     * Every component of the token gets the same tooltip, so the matched text shows one tooltip
     * even when its colour codes split it up; a blank tooltip text changes nothing.
     */
    private static void applyInlineHover(BaseComponent[] components, String legacyHoverText) {
        if (components == null || components.length == 0) return;
        if (legacyHoverText == null || legacyHoverText.isBlank()) return;
        BaseComponent[] hover = TextComponent.fromLegacyText(Chat.color(legacyHoverText));
        for (BaseComponent component : components) {
            if (component == null) continue;
            component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover));
        }
    }

    private static void appendLegacy(List<BaseComponent> out, String legacyChunk) {
        if (out == null) return;
        if (legacyChunk == null || legacyChunk.isEmpty()) return;
        BaseComponent[] comps = TextComponent.fromLegacyText(legacyChunk);
        for (BaseComponent c : comps) out.add(c);
    }

    /** Tracks legacy color/format codes (including §x hex colors) while scanning. */
    private static final class LegacyState {
        /**
         * Null means no colour code was seen or the last one was §r; applyTo then leaves the
         * component's colour unset and asLegacyPrefix emits no colour code.
         */
        private ChatColor color = null;        // null means "reset"
        private boolean bold, italic, underlined, strikethrough, obfuscated;

        /**
         * Replays the codes in legacy[0, endExclusive) in order, giving the formatting that
         * applies to the character at endExclusive; a § whose code char is at or past the end is
         * ignored.
         */
        static LegacyState parseUpTo(String legacy, int endExclusive) {
            LegacyState s = new LegacyState();
            if (legacy == null) return s;

            for (int i = 0; i < endExclusive; i++) {
                char c = legacy.charAt(i);
                if (c != '§') continue;
                if (i + 1 >= endExclusive) break;
                char code = Character.toLowerCase(legacy.charAt(i + 1));

                // Hex: §x§R§R§G§G§B§B
                if (code == 'x' && i + 13 < endExclusive) {
                    StringBuilder hex = new StringBuilder();
                    int j = i + 2;
                    for (int k = 0; k < 6 && j + 1 < endExclusive; k++) {
                        if (legacy.charAt(j) != '§') { hex.setLength(0); break; }
                        char h = legacy.charAt(j + 1);
                        hex.append(h);
                        j += 2;
                    }
                    if (hex.length() == 6) {
                        try {
                            s.color = ChatColor.of("#" + hex);
                            s.resetFormats();
                            // j is just past the last digit; the loop's i++ moves i there.
                            i = j - 1;
                            continue;
                        } catch (Throwable ignored) {}
                    }
                }

                // A colour code or §r clears all formats, while format codes add to the current
                // state; unknown codes are skipped.
                if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                    s.color = ChatColor.getByChar(code);
                    s.resetFormats();
                } else if (code == 'r') {
                    s.color = null;
                    s.resetFormats();
                } else if (code == 'l') {
                    s.bold = true;
                } else if (code == 'o') {
                    s.italic = true;
                } else if (code == 'n') {
                    s.underlined = true;
                } else if (code == 'm') {
                    s.strikethrough = true;
                } else if (code == 'k') {
                    s.obfuscated = true;
                }

                i++;
            }

            return s;
        }

        private void resetFormats() {
            bold = italic = underlined = strikethrough = obfuscated = false;
        }

        /**
         * Colour goes first, because a colour code placed after a format code would clear that
         * format.
         */
        String asLegacyPrefix() {
            StringBuilder sb = new StringBuilder();
            if (color != null) sb.append(color.toString()); // color includes §
            if (bold) sb.append('§').append('l');
            if (italic) sb.append('§').append('o');
            if (underlined) sb.append('§').append('n');
            if (strikethrough) sb.append('§').append('m');
            if (obfuscated) sb.append('§').append('k');
            return sb.toString();
        }

        /**
         * Formats are always set, even to false, so the icon shows exactly the formats in effect
         * at its position; colour is set only when one is known.
         */
        void applyTo(TextComponent c) {
            if (c == null) return;
            if (color != null) c.setColor(color);
            c.setBold(bold);
            c.setItalic(italic);
            c.setUnderlined(underlined);
            c.setStrikethrough(strikethrough);
            c.setObfuscated(obfuscated);
        }
    }
}
