package org.bukkit.inventory;

import org.bukkit.Material;

/** Stand-in for the host API: slots of items. */
public interface Inventory {
    int getSize();

    /** The item in the slot (a live stack: changing it changes the slot), or null when empty. */
    ItemStack getItem(int index);

    /** Stores a copy of the item; null or AIR empties the slot. */
    void setItem(int index, ItemStack item);

    boolean contains(Material material);

    InventoryHolder getHolder();
}
