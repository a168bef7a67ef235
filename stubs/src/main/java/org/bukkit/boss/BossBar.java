package org.bukkit.boss;

import org.bukkit.entity.Player;

/** Stand-in for the host API: a boss bar shown to some players. */
public interface BossBar {
    void setTitle(String title);

    /** Throws IllegalArgumentException outside 0..1, as on a server. */
    void setProgress(double progress);

    void addPlayer(Player player);

    void removeAll();
}
