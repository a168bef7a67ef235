package co.priveza.deathspectate.util;

import org.bukkit.entity.Player;

/** Calls into Spigot-only API that plain CraftBukkit servers lack. */
public final class SpigotUtil {

    private SpigotUtil() {
    }

    /**
     * Respawns a dead player at once, skipping the death screen. On a server without the Spigot API
     * this does nothing and the player respawns normally.
     */
    public static void forceRespawn(Player player) {
        if (player == null) return;
        try {
            // Catching Throwable rather than Exception also covers a LinkageError raised when
            // spigot() does not exist.
            player.spigot().respawn();
        } catch (Throwable ignored) {
            // Not a Spigot server (or the call is unsupported): leave the respawn to the player.
        }
    }
}
