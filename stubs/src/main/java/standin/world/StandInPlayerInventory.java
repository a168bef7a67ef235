package standin.world;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in server: a player's 41 slots (0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand) and held slot. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    static final int OFF_HAND = 40;
    private int heldSlot;

    StandInPlayerInventory(StandInPlayer owner) {
        super(owner, new ItemStack[41], "Inventory");
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    /** Throws IllegalArgumentException outside the hotbar (0-8), as on a server. */
    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot (" + slot + ") is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }

    /** Puts the item in the first empty hotbar or storage slot; false when there is none. */
    boolean store(ItemStack item) {
        for (int i = 0; i < 36; i++) {
            if (getItem(i) == null) {
                setItem(i, item);
                return true;
            }
        }
        return false;
    }
}
