/*
 * Declares exactly the server methods that the Bukkit facade forwards to, one for one, leaving all
 * behaviour to whatever implements it.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for the host API: the server a plug-in runs in. */
public interface Server {
    String getVersion();
    String getBukkitVersion();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    Entity getEntity(UUID id);
    World getWorld(String name);
    List<World> getWorlds();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Inventory createInventory(InventoryHolder owner, int size, String title);
    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);
}
