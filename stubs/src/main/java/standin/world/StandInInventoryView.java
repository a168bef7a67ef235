package standin.world;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in server: an open window. Raw slots count the top inventory first, then the player's
 * storage (slots 9-35), then the hotbar (0-8), as in a chest window.
 */
public final class StandInInventoryView implements InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final StandInPlayerInventory bottom;
    private final String title;

    StandInInventoryView(HumanEntity player, Inventory top, StandInPlayerInventory bottom, String title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    /** The item at a raw slot, or null when it is empty or outside the window. */
    @Override
    public ItemStack getItem(int rawSlot) {
        if (rawSlot < 0) return null;
        if (rawSlot < top.getSize()) return top.getItem(rawSlot);
        int slot = playerSlot(rawSlot);
        return slot < 0 ? null : bottom.getItem(slot);
    }

    /** The player-inventory slot for a raw slot below the top inventory, or -1. */
    int playerSlot(int rawSlot) {
        int s = rawSlot - top.getSize();
        if (s < 0 || s >= 36) return -1;
        // A server's crafting view differs: raw 5-8 are armour, 9-35 storage and 36-44 the hotbar.
        return s < 27 ? s + 9 : s - 27;
    }
}
