package org.bukkit.inventory;

/** Stand-in for the host API: equipment slots. */
public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY
}
