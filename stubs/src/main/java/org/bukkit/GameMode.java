package org.bukkit;

/** Stand-in for the host API: a player's game mode. */
public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
