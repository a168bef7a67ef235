package org.bukkit.boss;

/** Stand-in for the host API: boss bar colours. */
public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
