/*
 * Copies the nine hotbar slots, as clones, and the selected slot when built; restore writes them
 * back, undoing any hotbar changes made in between.
 */
package co.priveza.deathspectate.editor.preview;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class HotbarSnapshot {
    private final ItemStack[] hotbar = new ItemStack[9];
    private final int heldSlot;

    HotbarSnapshot(Player player) {
        for (int i = 0; i < 9; i++) {
            ItemStack item = player.getInventory().getItem(i);
            this.hotbar[i] = item == null ? null : item.clone();
        }
        this.heldSlot = player.getInventory().getHeldItemSlot();
    }

    void restore(Player player) {
        for (int i = 0; i < 9; i++) {
            player.getInventory().setItem(i, this.hotbar[i]);
        }
        // The items are already back when this runs; a failure selecting the slot is ignored.
        try {
            player.getInventory().setHeldItemSlot(this.heldSlot);
        } catch (Throwable ignored) {
        }
    }
}
