/*
 * Tags an inventory so the click listener can recognise it by its holder class; it also carries a
 * menu type and, once bound, the inventory itself.
 */
package co.priveza.deathplus.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Custom InventoryHolder so we can identify our GUIs when handling clicks.
 */
public final class DeathPlusGuiHolder implements InventoryHolder {
    private final DeathPlusGuiType type;
    private Inventory inventory;

    public DeathPlusGuiHolder(DeathPlusGuiType type) {
        this.type = type;
    }

    public DeathPlusGuiType type() {
        return type;
    }

    /**
     * Package-private; getInventory returns null until this has been called.
     */
    void bind(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
