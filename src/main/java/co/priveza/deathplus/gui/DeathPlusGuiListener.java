/*
 * Handles clicks in the plugin's menus. Any click while such a menu is on top is cancelled, and
 * the clicked item's stored action string decides what happens. Actions open another menu, reload
 * all configs, or change one setting of the death-messages or death-spectate module. Setting
 * changes follow one order: read the current value from the module's config, write the new value
 * as an override, save, reload the module, then reopen the menu the click came from. The
 * death-spectate module may be null, so every spectate action checks for it first.
 */
package co.priveza.deathplus.gui;

import co.priveza.deathmessages.DeathMessagesModule;
import co.priveza.deathplus.DeathPlusPlugin;
import co.priveza.deathplus.util.Chat;
import co.priveza.deathspectate.DeathSpectateModule;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class DeathPlusGuiListener implements Listener {

    private final DeathPlusPlugin plugin;
    private final DeathPlusGuiManager gui;
    /**
     * Key under which each menu item keeps its action string in persistent data.
     */
    private final NamespacedKey actionKey;

    public DeathPlusGuiListener(DeathPlusPlugin plugin, DeathPlusGuiManager gui, NamespacedKey actionKey) {
        this.plugin = plugin;
        this.gui = gui;
        this.actionKey = actionKey;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Only players can trigger actions; for other clickers the click is not even cancelled.
        if (!(e.getWhoClicked() instanceof Player player)) return;

        // getInventory gives the top inventory of the view, so this also matches clicks in the
        // player's own inventory below the menu, and those are cancelled too.
        Inventory top = e.getInventory();
        if (!(top.getHolder() instanceof DeathPlusGuiHolder)) return;

        // No taking items out / moving stuff.
        e.setCancelled(true);

        // Cancelling happens before these checks, so empty slots and items without an action are
        // locked as well.
        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String action = pdc.get(actionKey, PersistentDataType.STRING);
        // Items with no action or an empty one stop here; an action the switch does not list also
        // does nothing, since there is no default branch.
        if (action == null || action.isEmpty()) return;

        switch (action) {
            // A noop item is shown in the menu but does nothing when clicked.
            case "noop" -> { }

            // Navigation
            case "open_messages" -> gui.openMessages(player);
            case "open_spectate" -> gui.openSpectate(player);
            case "back_main" -> gui.openMain(player);

            // Utilities
            case "reload_all" -> {
                // The main config is reloaded first, then each module; when spectate is null it is
                // not running, so an attempt is made to enable it instead of reloading it.
                plugin.reloadConfig();
                plugin.deathMessages().reload();
                if (plugin.deathSpectate() != null) {
                    plugin.deathSpectate().reload();
                } else {
                    plugin.tryEnableDeathSpectate();
                }
                Chat.send(player, plugin, "&aReloaded DeathPlus configs.");
                gui.openMain(player);
            }

            // DeathMessages toggles
            case "dm_toggle_enabled" -> toggleBoolean(plugin.deathMessages(), "settings.enabled", () -> gui.openMessages(player));
            case "dm_toggle_display" -> toggleBoolean(plugin.deathMessages(), "settings.use-display-names", () -> gui.openMessages(player));
            case "dm_toggle_namedmobs" -> toggleBoolean(plugin.deathMessages(), "settings.use-named-mob-messages", () -> gui.openMessages(player));
            case "dm_toggle_suppress" -> toggleBoolean(plugin.deathMessages(), "settings.suppress-event-death-message", () -> gui.openMessages(player));
            case "dm_toggle_debug" -> toggleBoolean(plugin.deathMessages(), "settings.debug", () -> gui.openMessages(player));
            case "dm_toggle_vehiclemc" -> toggleBoolean(plugin.deathMessages(), "settings.vehiclemc-integration-enabled", () -> gui.openMessages(player));
            case "dm_toggle_duckshot" -> {
                // One item holds two switches: a right click flips the custom-messages flag, and
                // every other click type, including middle clicks, flips the integration flag.
                if (e.getClick().isRightClick()) {
                    boolean cur = plugin.deathMessages().getConfig().getBoolean("settings.duckshot-custom-messages-enabled", false);
                    plugin.deathMessages().setOverride("settings.duckshot-custom-messages-enabled", !cur);
                } else {
                    boolean cur = plugin.deathMessages().getConfig().getBoolean("settings.duckshot-integration-enabled", false);
                    plugin.deathMessages().setOverride("settings.duckshot-integration-enabled", !cur);
                }
                plugin.deathMessages().save();
                plugin.deathMessages().reload();
                gui.openMessages(player);
            }
            case "dm_cycle_delivery" -> {
                // String.valueOf turns a null result into the text null, which, like any other
                // unknown value, falls to the default and restarts the cycle at CHAT; upper-casing
                // lets chat still advance to EVENT.
                String cur = String.valueOf(plugin.deathMessages().getConfig().getString("settings.delivery-mode", "CHAT")).toUpperCase();
                String next = switch (cur) {
                    case "CHAT" -> "EVENT";
                    case "EVENT" -> "BOTH";
                    default -> "CHAT";
                };
                plugin.deathMessages().setOverride("settings.delivery-mode", next);
                plugin.deathMessages().save();
                plugin.deathMessages().reload();
                gui.openMessages(player);
            }
            case "dm_adjust_broadcast" -> {
                ClickType type = e.getClick();
                boolean shift = e.isShiftClick();

                String curMode = String.valueOf(plugin.deathMessages().getConfig().getString("settings.broadcast-mode", "GLOBAL")).toUpperCase();
                int radius = plugin.deathMessages().getConfig().getInt("settings.radius-blocks", 120);

                // Middle click cycles GLOBAL to WORLD to RADIUS and back to GLOBAL without
                // touching the radius; left and right clicks change the radius by 10, or 50 with
                // shift, without touching the mode.
                if (type == ClickType.MIDDLE) {
                    String next = switch (curMode) {
                        case "GLOBAL" -> "WORLD";
                        case "WORLD" -> "RADIUS";
                        default -> "GLOBAL";
                    };
                    plugin.deathMessages().setOverride("settings.broadcast-mode", next);
                } else if (type.isLeftClick()) {
                    radius += shift ? 50 : 10;
                    plugin.deathMessages().setOverride("settings.radius-blocks", radius);
                } else if (type.isRightClick()) {
                    // Example: radius 30 with a shift right click gives -20, which is stored as 0;
                    // increases have no upper bound.
                    radius -= shift ? 50 : 10;
                    if (radius < 0) radius = 0;
                    plugin.deathMessages().setOverride("settings.radius-blocks", radius);
                }

                // Click types that match no branch change nothing but still save, reload and
                // reopen.
                plugin.deathMessages().save();
                plugin.deathMessages().reload();
                gui.openMessages(player);
            }
            case "dm_adjust_delay" -> {
                boolean shift = e.isShiftClick();
                int delay = plugin.deathMessages().getConfig().getInt("settings.send-delay-ticks", 1);
                // Left adds 1 tick, or 5 with shift, and right subtracts the same; the result is
                // floored at 0, so from 3 a shift right click gives -2 and stores 0.
                if (e.getClick().isLeftClick()) delay += (shift ? 5 : 1);
                if (e.getClick().isRightClick()) delay -= (shift ? 5 : 1);
                if (delay < 0) delay = 0;
                plugin.deathMessages().setOverride("settings.send-delay-ticks", delay);
                plugin.deathMessages().save();
                plugin.deathMessages().reload();
                gui.openMessages(player);
            }
            case "dm_adjust_longrange_projectile" -> {
                boolean shift = e.isShiftClick();
                boolean enabled = plugin.deathMessages().getConfig().getBoolean("settings.long-range-attacks-count-as-projectiles", true);
                double threshold = plugin.deathMessages().getConfig().getDouble("settings.long-range-projectile-threshold-blocks", 5.0);

                // Middle click flips whether long-range attacks count as projectiles (default
                // true); other clicks move the threshold (default 5.0) by 1, or 5 with shift, and
                // it never goes below 0.
                if (e.getClick() == ClickType.MIDDLE) {
                    enabled = !enabled;
                    plugin.deathMessages().setOverride("settings.long-range-attacks-count-as-projectiles", enabled);
                } else {
                    double delta = shift ? 5.0 : 1.0;
                    if (e.getClick().isLeftClick()) threshold += delta;
                    if (e.getClick().isRightClick()) threshold -= delta;
                    if (threshold < 0) threshold = 0;
                    plugin.deathMessages().setOverride("settings.long-range-projectile-threshold-blocks", threshold);
                }

                plugin.deathMessages().save();
                plugin.deathMessages().reload();
                gui.openMessages(player);
            }

            // DeathSpectate toggles
            case "ds_toggle_instant" -> toggleSpectateBoolean(player, "respawn.forceInstantRespawn", true, () -> gui.openSpectate(player));
            case "ds_toggle_title" -> toggleSpectateBoolean(player, "ui.showTitle", true, () -> gui.openSpectate(player));
            case "ds_toggle_bossbar" -> toggleSpectateBoolean(player, "ui.bossbar.enabled", true, () -> gui.openSpectate(player));
            case "ds_toggle_corpse" -> toggleSpectateBoolean(player, "corpseIntegration.enabled", false, () -> gui.openSpectate(player));
            case "ds_toggle_debug" -> toggleSpectateBoolean(player, "general.debug", false, () -> gui.openSpectate(player));

            case "ds_open_anim_editor" -> {
                DeathSpectateModule ds = plugin.deathSpectate();
                // A missing module or editor only sends a message; the return leaves onClick
                // without reopening anything, so the current menu stays open.
                if (ds == null || ds.editor() == null) {
                    Chat.send(player, plugin, "&cDeathSpectate editor is unavailable.");
                    return;
                }
                ds.editor().openProfileSelect(player);
            }
            case "ds_open_ui_editor" -> {
                DeathSpectateModule ds = plugin.deathSpectate();
                if (ds == null || ds.uiEditor() == null) {
                    Chat.send(player, plugin, "&cDeathSpectate UI editor is unavailable.");
                    return;
                }
                ds.uiEditor().openMain(player);
            }
            case "ds_set_spawn" -> {
                DeathSpectateModule ds = plugin.deathSpectate();
                if (ds == null) {
                    Chat.send(player, plugin, "&cDeathSpectate is disabled.");
                    return;
                }
                Location loc = player.getLocation();
                // The world name falls back to world when the location has no world; yaw and pitch
                // are floats and are widened to double before being stored.
                ds.setOverride("respawn.spawn.world", loc.getWorld() == null ? "world" : loc.getWorld().getName());
                ds.setOverride("respawn.spawn.x", loc.getX());
                ds.setOverride("respawn.spawn.y", loc.getY());
                ds.setOverride("respawn.spawn.z", loc.getZ());
                ds.setOverride("respawn.spawn.yaw", (double) loc.getYaw());
                ds.setOverride("respawn.spawn.pitch", (double) loc.getPitch());
                // All six values are written before a single save and reload.
                ds.saveOverridesNow();
                ds.reload();
                Chat.send(player, plugin, "&aRespawn location set to your current position.");
                gui.openSpectate(player);
            }

            case "ds_adjust_multiplier" -> {
                DeathSpectateModule ds = plugin.deathSpectate();
                // Unlike the other spectate actions, this one returns without a message when the
                // module is disabled.
                if (ds == null) return;
                boolean shift = e.isShiftClick();
                double mult = ds.getConfig().getDouble("profiles.durationMultiplier", 1.0);
                // The step is 0.1, or 0.25 with shift, and the result is clamped to 0.25–3.0: from
                // 0.3 a right click gives 0.2 and stores 0.25, and from 2.9 a shift left click
                // gives 3.15 and stores 3.0.
                double step = shift ? 0.25 : 0.1;
                if (e.getClick().isLeftClick()) mult += step;
                if (e.getClick().isRightClick()) mult -= step;
                if (mult < 0.25) mult = 0.25;
                if (mult > 3.0) mult = 3.0;
                ds.setOverride("profiles.durationMultiplier", mult);
                ds.saveOverridesNow();
                ds.reload();
                gui.openSpectate(player);
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // Only menu inventories pass this check, and nothing is done for them on close.
        if (!(e.getInventory().getHolder() instanceof DeathPlusGuiHolder)) return;
        // no-op
    }

    /**
     * Reads the current value, treating a missing key as false, and stores the inverse as an
     * override. It saves and reloads the module and only then runs after, so the reopened menu is
     * built once the new value is in place.
     */
    private void toggleBoolean(DeathMessagesModule mod, String path, Runnable after) {
        boolean cur = mod.getConfig().getBoolean(path, false);
        mod.setOverride(path, !cur);
        mod.save();
        mod.reload();
        after.run();
    }

    /**
     * Same sequence as toggleBoolean, but spectate may be disabled. In that case the player is
     * told and the menu is not reopened. A missing path counts as the default the menu shows.
     */
    private void toggleSpectateBoolean(Player player, String path, boolean def, Runnable after) {
        DeathSpectateModule ds = plugin.deathSpectate();
        if (ds == null) {
            Chat.send(player, plugin, "&cDeathSpectate is disabled.");
            return;
        }
        boolean cur = ds.getConfig().getBoolean(path, def);
        ds.setOverride(path, !cur);
        ds.saveOverridesNow();
        ds.reload();
        after.run();
    }
}
