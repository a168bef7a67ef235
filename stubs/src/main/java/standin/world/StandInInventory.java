package standin.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in server: an inventory of slots. As on a server, setItem stores a copy, and getItem
 * returns the stored stack itself, so changing it changes the slot.
 */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    /** A custom chest inventory, as Bukkit.createInventory makes: 9 to 54 slots, a multiple of 9. */
    public StandInInventory(InventoryHolder holder, int size, String title) {
        this(holder, new ItemStack[checkedSize(size)], title == null ? "Chest" : title);
    }

    /** Player inventories and the crafting grid have sizes a chest cannot. */
    StandInInventory(InventoryHolder holder, ItemStack[] slots, String title) {
        this.holder = holder;
        this.slots = slots;
        this.title = title;
    }

    private static int checkedSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException(
                    "Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return size;
    }

    public String getTitle() {
        return title;
    }

    /** The players who have this inventory open. */
    public List<HumanEntity> viewers() {
        return viewers;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public boolean contains(Material material) {
        if (material == null) throw new IllegalArgumentException("Material cannot be null");
        for (ItemStack item : slots) {
            if (item != null && item.getType() == material) return true;
        }
        return false;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + title + ", " + slots.length + " slots}";
    }
}
