package org.bukkit.event.block;

/** Stand-in for the host API: what a PlayerInteractEvent was. */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL
}
