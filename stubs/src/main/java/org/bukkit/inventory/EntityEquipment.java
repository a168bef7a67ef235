package org.bukkit.inventory;

/** Stand-in for the host API: what a living entity holds and wears. */
public interface EntityEquipment {
    /** Never null: AIR when the hand is empty. */
    ItemStack getItemInMainHand();
}
