/*
 * Inventory holder carrying the editor view a menu shows; the inventory is attached afterwards
 * with bind, and getInventory returns null until then.
 */
package co.priveza.deathspectate.editor.ui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class UiEditorHolder implements InventoryHolder {
    private final UiEditorView view;
    private Inventory inventory;

    public UiEditorHolder(UiEditorView view) {
        this.view = view;
    }

    public UiEditorView view() {
        return this.view;
    }

    public void bind(Inventory inv) {
        this.inventory = inv;
    }

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }
}
