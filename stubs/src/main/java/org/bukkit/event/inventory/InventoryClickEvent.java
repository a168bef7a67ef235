package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the host API: a player clicks a slot of an open view (raw slots: top first, then the player's). */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    /** The item in the clicked slot, or null when it is empty or outside the window. */
    public ItemStack getCurrentItem() {
        return rawSlot < 0 ? null : getView().getItem(rawSlot);
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
