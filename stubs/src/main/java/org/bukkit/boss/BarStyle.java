package org.bukkit.boss;

/** Stand-in for the host API: boss bar segmentation. */
public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
