/*
 * Tags an editor inventory with the view it shows. Call bind with the created inventory, since
 * getInventory returns null until then.
 */
package co.priveza.deathspectate.editor;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class EditorHolder implements InventoryHolder {
    private final EditorView view;
    private Inventory inventory;

    public EditorHolder(EditorView view) {
        this.view = view;
    }

    public EditorView view() {
        return view;
    }

    public void bind(Inventory inv) {
        this.inventory = inv;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
