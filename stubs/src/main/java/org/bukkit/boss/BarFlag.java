package org.bukkit.boss;

/** Stand-in for the host API: boss bar effects. */
public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG
}
