/*
 * Derives a Minecraft version string from the server: first the part of getBukkitVersion before
 * its first dash, then the text inside "(MC: ...)" in getVersion, then the raw getVersion text,
 * and finally "unknown".
 */
package co.priveza.deathplus.util;

import org.bukkit.Bukkit;

public final class ServerInfo {
    private ServerInfo() {}

    /**
     * Best-effort Minecraft version (e.g. "1.21.11").
     */
    public static String minecraftVersion() {
        try {
            String bukkitVersion = Bukkit.getBukkitVersion(); // usually like "1.21.11-R0.1-SNAPSHOT"
            if (bukkitVersion != null && !bukkitVersion.isBlank()) {
                int dash = bukkitVersion.indexOf('-');
                // dash > 0 keeps a value with no dash, or one starting with a dash, whole.
                return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
            }
        } catch (Throwable ignored) {
            // fall through
        }

        // Fallback: Bukkit.getVersion() often looks like "git-Paper-72 (MC: 1.21.11)"
        try {
            String version = Bukkit.getVersion();
            String marker = "(MC: ";
            int start = (version == null) ? -1 : version.indexOf(marker);
            if (start >= 0) {
                int valueStart = start + marker.length();
                int end = version.indexOf(')', valueStart);
                // Needs a non-empty value between the marker and the closing parenthesis;
                // otherwise the full version text is returned below.
                if (end > valueStart) {
                    return version.substring(valueStart, end);
                }
            }

            return (version != null && !version.isBlank()) ? version : "unknown";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }
}
