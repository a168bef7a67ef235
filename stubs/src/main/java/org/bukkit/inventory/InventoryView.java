package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * Stand-in for the host API: what a player has open, a top inventory above their own (an
 * interface, as from 1.21). Raw slots number the top inventory first, then the player's.
 */
public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    ItemStack getItem(int rawSlot);
}
