package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** Stand-in for the host API: a player's 41 slots (0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand). */
public interface PlayerInventory extends Inventory {
    /** Never null: AIR when the hand is empty. */
    ItemStack getItemInMainHand();

    /** Never null: AIR when the hand is empty. */
    ItemStack getItemInOffHand();

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    HumanEntity getHolder();
}
