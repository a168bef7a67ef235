package org.bukkit.inventory;

/** Stand-in for the host API: whatever owns an inventory (plug-ins use their own holders to tag GUIs). */
public interface InventoryHolder {
    Inventory getInventory();
}
