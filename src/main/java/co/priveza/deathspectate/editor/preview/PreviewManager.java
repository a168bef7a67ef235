/*
 * Keeps at most one preview session per player, keyed by UUID in a concurrent map, and locks down
 * that player's input while it runs. Both start methods stop the old session, store the new one,
 * then start it with a callback that drops its map entry when it ends. HIGHEST-priority handlers
 * cancel world, entity, damage, item and inventory actions for previewing players. Tagged tool
 * items used in the main hand go to the session, the swap-hands key toggles its lock, sneaking
 * ends it and quitting stops it quietly.
 */
package co.priveza.deathspectate.editor.preview;

import co.priveza.deathplus.util.Chat;
import co.priveza.deathspectate.DeathSpectateModule;
import co.priveza.deathspectate.editor.StageConfig;
import co.priveza.deathspectate.model.DeathProfileKey;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class PreviewManager implements Listener {

    private final DeathSpectateModule module;
    private final Map<UUID, PreviewSession> sessions = new ConcurrentHashMap<>();
    private final NamespacedKey toolKey;

    /**
     * Registers itself as an event listener on construction, so handlers are live at once;
     * shutdown undoes this.
     */
    public PreviewManager(DeathSpectateModule module) {
        this.module = module;
        // Tool items carry a string action under this plugin-scoped key, which toolAction reads
        // back.
        this.toolKey = new NamespacedKey(module.owningPlugin(), "deathplus_preview_tool");

        module.owningPlugin().getServer().getPluginManager().registerEvents(this, module.owningPlugin());
    }

    /**
     * False for a null id as well as for a player with no session.
     */
    public boolean isPreviewing(UUID playerId) {
        return playerId != null && sessions.containsKey(playerId);
    }

    /**
     * Replaces any running preview with one over the given stages; nothing happens if the player,
     * profile or stage list is null.
     */
    public void startProfilePreview(Player player,
                                   DeathProfileKey profileKey,
                                   List<StageConfig> stages,
                                   Location corpsePoint,
                                   UUID targetEntity,
                                   PreviewReturn returnToEditor) {
        if (player == null || profileKey == null || stages == null) return;

        UUID id = player.getUniqueId();
        // The old session is stopped before the lock check, so a refused start still ends the
        // previous preview.
        stop(player, false);

        // A missing session manager counts as unlocked; a locked player gets the message and no
        // session.
        if (module.sessionManager() != null && module.sessionManager().isLocked(id)) {
            Chat.send(player, module.owningPlugin(), "&cYou can't start a preview while a DeathSpectate session is running.");
            return;
        }

        PreviewSession sess = new PreviewSession(module, toolKey, id, profileKey, stages, corpsePoint, targetEntity, returnToEditor);
        this.sessions.put(id, sess);
        // The callback lets a session that ends by itself remove its own map entry.
        sess.start(() -> this.sessions.remove(id));
    }

    public void startStagePreview(Player player,
                                 DeathProfileKey profileKey,
                                 List<StageConfig> stages,
                                 int stageIndex,
                                 Location corpsePoint,
                                 UUID targetEntity,
                                 PreviewReturn returnToEditor) {
        if (player == null || profileKey == null || stages == null) return;

        // With no return target given, the player goes back to editing that same stage, e.g. index
        // 2 yields stageEdit(profileKey, 2).
        PreviewReturn ret = returnToEditor == null ? PreviewReturn.stageEdit(profileKey, stageIndex) : returnToEditor;

        PreviewSession sess = new PreviewSession(module, toolKey, player.getUniqueId(), profileKey, stages, corpsePoint, targetEntity, ret);
        sess.setLockedStage(stageIndex);

        // The previous session is stopped before the new one is stored and started, so two never
        // run side by side for one player.
        stop(player, false);
        this.sessions.put(player.getUniqueId(), sess);
        sess.start(() -> this.sessions.remove(player.getUniqueId()));
    }

    /**
     * Removing before stopping means a second call finds nothing and does nothing; notify is
     * passed through to the session.
     */
    public void stop(Player player, boolean notify) {
        if (player == null) return;
        PreviewSession sess = this.sessions.remove(player.getUniqueId());
        if (sess != null) sess.stop(notify);
    }

    /**
     * Stops every session without notice, empties the map and unregisters all handlers of this
     * listener.
     */
    public void shutdown() {
        for (PreviewSession sess : this.sessions.values()) {
            sess.stop(false);
        }
        this.sessions.clear();
        HandlerList.unregisterAll(this);
    }

    // ---------------------------------------------------------------------
    // Input guard
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;

        PreviewSession sess = sessions.get(p.getUniqueId());
        if (sess == null) return;

        // Always cancel all block/world interactions while previewing.
        e.setCancelled(true);

        // Tool items are handled in the main hand only.
        if (e.getHand() != EquipmentSlot.HAND) return;

        // The item is null for an empty hand, which is only blocked, not treated as a tool.
        ItemStack item = e.getItem();
        if (item == null) return;

        // Items without the tool tag yield null here and are just blocked.
        String action = toolAction(item);
        if (action == null) return;

        // The session gets the tag value together with the raw click action.
        sess.handleToolAction(p, action, e.getAction());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        if (!isPreviewing(p.getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteractAtEntity(PlayerInteractAtEntityEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        if (!isPreviewing(p.getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageByEntityEvent e) {
        // Only damage dealt by a previewing player is cancelled; damage they take is left alone.
        if (!(e.getDamager() instanceof Player p)) return;
        if (!isPreviewing(p.getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPickup(EntityPickupItemEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!isPreviewing(p.getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        if (!isPreviewing(p.getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSwapHands(PlayerSwapHandItemsEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        PreviewSession sess = sessions.get(p.getUniqueId());
        if (sess == null) return;

        // Cancelling keeps the hands unchanged; the key press is reused to toggle the session's
        // lock.
        e.setCancelled(true);
        sess.toggleLock();
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryOpen(InventoryOpenEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        if (!isPreviewing(p.getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!isPreviewing(p.getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!isPreviewing(p.getUniqueId())) return;
        e.setCancelled(true);
    }

    /**
     * Runs at default priority and only claims chat while the session awaits typed input; other
     * chat passes through untouched.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;

        PreviewSession sess = this.sessions.get(p.getUniqueId());
        if (sess == null) return;

        if (!sess.hasPendingInput()) return;

        // Consume chat input for this session only.
        e.setCancelled(true);
        // A null message becomes an empty string; surrounding whitespace is trimmed.
        final String msg = e.getMessage() == null ? "" : e.getMessage().trim();

        // This event can fire off the main thread, so the input reaches the session through a task
        // scheduled on the server thread.
        module.owningPlugin().getServer().getScheduler().runTask(module.owningPlugin(), () -> sess.handleChatInput(p, msg));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        // Quitting ends the session without a message, so no map entry outlives the connection.
        stop(p, false);
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        // Sneak to exit preview.
        if (isPreviewing(p.getUniqueId()) && e.isSneaking()) {
            // Only pressing sneak ends the preview, with notify set; releasing it does nothing.
            stop(p, true);
        }
    }

    /**
     * Returns the tool action string, or null for items with no meta, no tag, or any error while
     * reading the container.
     */
    private String toolAction(ItemStack item) {
        if (item == null) return null;
        if (!item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        try {
            return meta.getPersistentDataContainer().get(toolKey, PersistentDataType.STRING);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
