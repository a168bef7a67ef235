package me.clip.placeholderapi;

import org.bukkit.entity.Player;

/** Stand-in for PlaceholderAPI: the base of placeholder handlers. */
public abstract class PlaceholderHook {
    /** The value of %identifier_params% for the player (may be null); null when unknown. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
