/*
 * Builds a chest-inventory editor through which a player edits the camera stages of each death
 * profile, with a profile picker, a paged stage list, a per-stage editor, a stage-type picker and
 * an anchors screen. Every button is an item whose persistent data carries an action string;
 * onClick reads that string and handleAction routes it either to a view opener or to a change.
 * Each change reloads the profile's stage list from the module config, alters it, saves it back
 * and reopens a view, so no stage list is held between clicks. Per-player navigation, anchors and
 * pending chat input live in an EditorState keyed by UUID. onChat hands typed values back to the
 * main thread for applyExactValue, and previews go to a PreviewManager together with the stored
 * corpse point and target.
 */
package co.priveza.deathspectate.editor;

import co.priveza.deathplus.util.Chat;
import co.priveza.deathspectate.DeathSpectateModule;
import co.priveza.deathspectate.editor.preview.PreviewManager;
import co.priveza.deathspectate.editor.preview.PreviewReturn;
import co.priveza.deathspectate.model.CameraProfile;
import co.priveza.deathspectate.model.DeathProfileKey;
import co.priveza.deathspectate.model.StageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class SpectateAnimationEditor implements Listener {

    /**
     * Five rows of nine slots hold stages in the 54-slot list view, which leaves the bottom row,
     * slots 45 to 53, free for the control buttons.
     */
    private static final int STAGES_PER_PAGE = 45;

    private final DeathSpectateModule module;
    /**
     * Key under which item() writes each button's action string and getAction() reads it back; a
     * clicked item without this key is ignored by onClick.
     */
    private final NamespacedKey actionKey;

    /**
     * Concurrent because onChat reads this map on the asynchronous chat thread, while every other
     * handler and scheduled task uses it on the main thread.
     */
    private final Map<UUID, EditorState> states = new ConcurrentHashMap<>();
    private final PreviewManager previewManager;

    public SpectateAnimationEditor(DeathSpectateModule module) {
        this.module = module;
        this.actionKey = new NamespacedKey(module.owningPlugin(), "ds_editor_action");
        this.previewManager = new PreviewManager(module);
        // Registering in the constructor means the editor receives events as soon as it exists;
        // shutdown() undoes this with HandlerList.unregisterAll.
        module.owningPlugin().getServer().getPluginManager().registerEvents(this, module.owningPlugin());
    }

    /**
     * Editor inventories are closed first, then every pending chat-input timeout is cancelled
     * before the states are cleared, so no scheduled timeout can reopen a view once the editor is
     * shut down.
     */
    public void shutdown() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            Inventory top = p.getOpenInventory().getTopInventory();
            if (top != null && top.getHolder() instanceof EditorHolder) {
                p.closeInventory();
            }
        }
        for (EditorState s : states.values()) {
            cancelInputTimeout(s);
        }
        states.clear();
        previewManager.shutdown();
        HandlerList.unregisterAll(this);
    }

    public void openProfileSelect(Player player) {
        if (player == null) return;
        // Creates the player's state on first use, which also seeds the corpse point with the
        // player's current location.
        state(player);

        EditorHolder holder = new EditorHolder(EditorView.PROFILES);
        Inventory inv = Bukkit.createInventory(holder, 27, color("&4DeathSpectate Editor"));
        holder.bind(inv);

        // The eight profiles other than DEFAULT, out of the nine named in prettyProfile, fill
        // slots 10 to 16 and then 19, because reaching 17 jumps to 19 on the next row; DEFAULT is
        // placed alone at slot 22 below.
        int slot = 10;
        for (DeathProfileKey k : DeathProfileKey.values()) {
            if (k == DeathProfileKey.DEFAULT) continue;
            inv.setItem(slot++, profileItem(k));
            if (slot == 17) slot = 19;
            if (slot >= 26) break;
        }

        inv.setItem(22, profileItem(DeathProfileKey.DEFAULT));

        inv.setItem(26, item(Material.BARRIER, "&7Close", lore("&7Close the editor."), "close"));

        // Runs after every button is placed, so it fills only the slots no button has taken.
        fillBlanks(inv);
        player.openInventory(inv);
    }

    public void openStageList(Player player, DeathProfileKey profile) {
        if (player == null || profile == null) return;

        EditorState st = state(player);
        st.profile = profile;
        // Entering a stage list ends any copy-source pick, so a later profile click in the picker
        // opens that profile rather than copying it.
        st.pickingCopySource = false;

        EditorHolder holder = new EditorHolder(EditorView.STAGES);
        Inventory inv = Bukkit.createInventory(holder, 54, color("&cEditor: &f" + prettyProfile(profile)));
        holder.bind(inv);

        // Loaded from the config on every opening, so the list always shows the stages as last
        // saved.
        List<StageConfig> stages = loadStageConfigs(profile);

        // Worked example: page 1 with 50 stages gives start 45 and end 50, drawing stages #46 to
        // #50 in slots 0 to 4. If deletions leave the stored page past the last stage, end falls
        // below start, nothing is drawn and only Previous stays active.
        int page = Math.max(0, st.page);
        int start = page * STAGES_PER_PAGE;
        int end = Math.min(stages.size(), start + STAGES_PER_PAGE);

        // Slot 4 is set before the stage loop, so on a page with five or more stages the stage
        // drawn there replaces it and stays clickable.
        inv.setItem(4, profileInfoItem(profile));

        for (int i = start; i < end; i++) {
            int slot = i - start;
            inv.setItem(slot, stageItem(i, stages.get(i)));
        }

        inv.setItem(45, item(Material.ARROW, "&7Back", lore("&7Back to profile selection."), "back_profiles"));
        inv.setItem(46, anchorsItem(player));

            inv.setItem(47, item(Material.SPYGLASS, "&aPreview Profile",
                lore("&7Starts an in-world preview and", "&7puts live tools in your hotbar.", "",
                    "&fClick&7 to start.",
                    "&7Sneak or use &cExit&7 to stop."), "preview_profile"));
        inv.setItem(48, item(Material.ANVIL, "&aAdd Stage",
                lore("&7Add a new stage at the end.", "", "&fClick&7 to choose a type."), "add_stage"));
        inv.setItem(49, item(Material.BOOK, "&eCopy From...",
                lore("&7Copy all stages from another profile.", "", "&fClick&7 to pick the source profile."), "copy_from"));
        inv.setItem(50, item(Material.RED_CONCRETE, "&cReset Profile",
                lore("&7Clears overrides for this profile,", "&7returning it to the documented defaults.",
                        "", "&cShift-click&7 to confirm."), "reset_profile"));

        // Next is offered only while stages remain after this page; for example 50 stages on page
        // 0 end at 45, which is below 50.
        boolean hasPrev = page > 0;
        boolean hasNext = end < stages.size();
        // Disabled page buttons carry "noop", which matches no branch in handleAction, so clicking
        // them does nothing.
        inv.setItem(51, item(hasPrev ? Material.PAPER : Material.GRAY_STAINED_GLASS_PANE,
                hasPrev ? "&fPrevious Page" : "&7Previous Page",
                lore(hasPrev ? "&fClick&7 to go back." : "&7No previous page."),
                hasPrev ? "page_prev" : "noop"));
        inv.setItem(52, item(hasNext ? Material.PAPER : Material.GRAY_STAINED_GLASS_PANE,
                hasNext ? "&fNext Page" : "&7Next Page",
                lore(hasNext ? "&fClick&7 to continue." : "&7No next page."),
                hasNext ? "page_next" : "noop"));

        inv.setItem(53, item(Material.BARRIER, "&7Close", lore("&7Close the editor."), "close"));

        fillBlanks(inv);
        player.openInventory(inv);
    }

    public void openStageEdit(Player player, DeathProfileKey profile, int stageIndex) {
        if (player == null || profile == null) return;
        EditorState st = state(player);
        st.profile = profile;
        // The index is stored before it is checked, because the preview, delete, duplicate and
        // move actions later read it from the state; an index outside the list falls back to the
        // stage list view.
        st.stageIndex = stageIndex;

        List<StageConfig> stages = loadStageConfigs(profile);
        if (stageIndex < 0 || stageIndex >= stages.size()) {
            openStageList(player, profile);
            return;
        }

        StageConfig stage = stages.get(stageIndex);

        EditorHolder holder = new EditorHolder(EditorView.STAGE_EDIT);
        Inventory inv = Bukkit.createInventory(holder, 54, color("&cEdit Stage &f#" + (stageIndex + 1)));
        holder.bind(inv);

        inv.setItem(0, item(Material.ARROW, "&7Back", lore("&7Back to stage list."), "back_stages"));

        inv.setItem(1, item(Material.SPYGLASS, "&aPreview This Stage",
            lore("&7Starts an in-world preview and", "&7locks on this stage with hotbar tools.", "",
                "&fClick&7 to start.",
                "&7Sneak or use &cExit&7 to stop."), "preview_stage"));
        inv.setItem(2, anchorsItem(player));

        inv.setItem(3, item(Material.BARRIER, "&cDelete Stage",
                lore("&7Remove this stage from the profile.", "", "&cShift-click&7 to confirm."), "delete_stage"));
        inv.setItem(4, item(Material.PAPER, "&eDuplicate Stage",
                lore("&7Creates a copy of this stage", "&7directly after it."), "duplicate_stage"));
        inv.setItem(5, item(Material.GREEN_WOOL, "&aMove Up", lore("&7Move this stage earlier."), "move_up"));
        inv.setItem(6, item(Material.RED_WOOL, "&aMove Down", lore("&7Move this stage later."), "move_down"));

        inv.setItem(8, stageTypeItem(stage.type));

        inv.setItem(13, stageSummaryItem(profile, stageIndex, stage));

        // The slot and field arrays are parallel with seven entries each, so the loop pairs slot
        // 19 with SECONDS through slot 25 with FOV_SPEED_AMPLIFIER.
        int[] paramSlots = new int[]{19,20,21,22,23,24,25};
        StageField[] fields = new StageField[]{
                StageField.SECONDS,
                StageField.RADIUS,
                StageField.HEIGHT,
                StageField.RISE,
                StageField.ROTATION_DEGREES,
                StageField.PAN_AMPLITUDE,
                StageField.FOV_SPEED_AMPLIFIER
        };

        for (int i = 0; i < fields.length; i++) {
            inv.setItem(paramSlots[i], paramItem(profile, stageIndex, stage, fields[i]));
        }

        fillBlanks(inv);
        player.openInventory(inv);
    }

    public void stopPreview(Player player) {
        previewManager.stop(player, true);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;

        Inventory top = e.getView().getTopInventory();
        if (top == null || !(top.getHolder() instanceof EditorHolder holder)) return;

        // Every click is cancelled while an editor is the top inventory, including clicks in the
        // player's own inventory below it, so no item can be taken out of or put into the editor.
        e.setCancelled(true);

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        String action = getAction(clicked);
        // Items without an action are ignored, including a stack that item() returned without
        // meta.
        if (action == null) return;

        // Makes sure a state exists before routing, so the branches in handleAction can read it
        // directly.
        state(player);

        // Shift is passed on separately because reset and delete use it as their confirmation and
        // adjustParameter uses it to choose the larger step.
        handleAction(player, holder.view(), action, e.getClick(), e.isShiftClick());
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        Inventory top = e.getView().getTopInventory();
        if (top != null && top.getHolder() instanceof EditorHolder) {
            // Drags would otherwise place items into editor slots, and onClick does not see drag
            // events.
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // Closing an editor deliberately leaves state intact, so page, profile and anchors persist
        // between openings. Only a "Copy From" pick closed without a choice is dropped, so a later
        // profile click opens that profile instead of copying it.
        if (!(e.getPlayer() instanceof Player)) return;
        if (!(e.getInventory().getHolder() instanceof EditorHolder holder)) return;
        EditorState st = states.get(e.getPlayer().getUniqueId());
        if (st != null && holder.view() == EditorView.PROFILES) st.pickingCopySource = false;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Removing the state on quit discards page, profile and anchors; the timeout is cancelled
        // so it cannot fire for a player who no longer has a state.
        EditorState st = states.remove(id);
        if (st != null) {
            cancelInputTimeout(st);
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;

        EditorState st = states.get(p.getUniqueId());
        if (st == null || st.pendingInput == null) return;

        // Cancelling keeps the typed value out of public chat while an exact value is awaited.
        e.setCancelled(true);
        String msg = e.getMessage() == null ? "" : e.getMessage().trim();

        UUID id = p.getUniqueId();
        // The message is trimmed here and the rest runs on the main thread through runTask, since
        // handleChatInput opens inventories and saves config, which the Bukkit API expects on the
        // main thread.
        module.owningPlugin().getServer().getScheduler().runTask(module.owningPlugin(), () -> handleChatInput(id, msg));
    }

    /**
     * Both the player and the pending input are checked again, because the player may have quit or
     * the timeout may have cleared the input between the chat event and this task running.
     */
    private void handleChatInput(UUID playerId, String msg) {
        Player p = Bukkit.getPlayer(playerId);
        if (p == null) return;

        EditorState st = states.get(playerId);
        if (st == null || st.pendingInput == null) return;

        PendingInput pi = st.pendingInput;

        // "cancel" and "exit" match in any case; they drop the input, stop the timeout and reopen
        // the stage that was being edited.
        if (msg.equalsIgnoreCase("cancel") || msg.equalsIgnoreCase("exit")) {
            st.pendingInput = null;
            cancelInputTimeout(st);
            Chat.send(p, module.owningPlugin(), "&7Input cancelled.");
            openStageEdit(p, pi.profile(), pi.stageIndex());
            return;
        }

        // applyExactValue clears the pending input itself, keeping it on invalid numbers for a retry
        applyExactValue(p, pi.profile(), pi.stageIndex(), pi.field(), msg);
    }

    /**
     * Actions are matched in order: exact names come from fixed buttons, while the "profile:",
     * "stage:", "type:" and "param:" prefixes carry a value after the colon. An unknown action,
     * including "noop", falls through every branch and does nothing.
     */
    private void handleAction(Player player, EditorView view, String action, ClickType click, boolean shift) {
        EditorState st = state(player);

        if (action.equals("close")) {
            player.closeInventory();
            return;
        }

        if (action.equals("back_profiles")) {
            // Going back resets paging, so the next profile opened starts on its first page.
            st.page = 0;
            st.pickingCopySource = false;
            openProfileSelect(player);
            return;
        }

        if (action.equals("back_stages")) {
            openStageList(player, st.profile);
            return;
        }

        if (action.equals("page_prev")) {
            st.page = Math.max(0, st.page - 1);
            openStageList(player, st.profile);
            return;
        }

        if (action.equals("page_next")) {
            // The page is not bounded here; page_next is only placed as an action while hasNext
            // holds in openStageList.
            st.page++;
            openStageList(player, st.profile);
            return;
        }

        if (action.equals("copy_from")) {
            st.pickingCopySource = true;
            openProfileSelect(player);
            Chat.send(player, module.owningPlugin(), "&7Pick a source profile to copy from.");
            return;
        }

        if (action.startsWith("profile:")) {
            String raw = action.substring("profile:".length());
            // A name that matches no profile becomes DEFAULT rather than failing.
            DeathProfileKey key = DeathProfileKey.fromString(raw, DeathProfileKey.DEFAULT);
            // In copy mode the clicked profile is the source and the profile being edited stays
            // the target; for example, editing FALL and clicking Void replaces FALL's stages with
            // copies of VOID's.
            if (st.pickingCopySource) {
                st.pickingCopySource = false;
                copyFromProfile(player, key, st.profile);
                openStageList(player, st.profile);
            } else {
                st.page = 0;
                openStageList(player, key);
            }
            return;
        }

        if (action.startsWith("stage:")) {
            try {
                // A malformed index is ignored and leaves the inventory open, while a well-formed
                // index outside the list is sent back to the list by openStageEdit.
                int idx = Integer.parseInt(action.substring("stage:".length()));
                openStageEdit(player, st.profile, idx);
            } catch (NumberFormatException ignored) {}
            return;
        }

        if (action.equals("anchors")) {
            openAnchors(player);
            return;
        }

        if (action.equals("corpse_here")) {
            // Cloned so that the stored point stays where it was set when the player moves on.
            st.corpsePoint = player.getLocation().clone();
            Chat.send(player, module.owningPlugin(), "&aCorpse point set to your current location.");
            openAnchors(player);
            return;
        }

        if (action.equals("corpse_look")) {
            // The sight search reaches 60 blocks; on a miss the earlier corpse point is kept, and
            // the anchors view is redrawn either way so the summary shows the current value.
            Location loc = Targeting.pickBlockTop(player, 60.0);
            if (loc == null) {
                Chat.send(player, module.owningPlugin(), "&cNo block in sight.");
            } else {
                st.corpsePoint = loc;
                Chat.send(player, module.owningPlugin(), "&aCorpse point set to the block you're looking at.");
            }
            openAnchors(player);
            return;
        }

        if (action.equals("target_look")) {
            LivingEntity le = Targeting.pickLivingEntity(player, 60.0);
            if (le == null) {
                Chat.send(player, module.owningPlugin(), "&cNo living entity in sight.");
            } else {
                // Only the UUID is kept, so the entity is looked up again whenever it is shown,
                // and it reads "(missing)" once the lookup finds nothing.
                st.targetEntity = le.getUniqueId();
                Chat.send(player, module.owningPlugin(), "&aTarget set to &f" + le.getName() + "&a.");
            }
            openAnchors(player);
            return;
        }

        if (action.equals("clear_target")) {
            st.targetEntity = null;
            Chat.send(player, module.owningPlugin(), "&7Target cleared.");
            openAnchors(player);
            return;
        }

        if (action.equals("anchor_done")) {
            openStageList(player, st.profile);
            return;
        }

        // The preview gets the stage list as loaded now, the stored corpse point and target, and a
        // PreviewReturn built for this profile's stage list.
        if (action.equals("preview_profile")) {
            List<StageConfig> stages = loadStageConfigs(st.profile);
            previewManager.startProfilePreview(
                    player,
                    st.profile,
                    stages,
                    st.corpsePoint,
                    st.targetEntity,
                    PreviewReturn.stageList(st.profile));
            return;
        }

        // Uses the stage index stored by openStageEdit together with a PreviewReturn built for
        // that stage's editor.
        if (action.equals("preview_stage")) {
            List<StageConfig> stages = loadStageConfigs(st.profile);
            previewManager.startStagePreview(
                    player,
                    st.profile,
                    stages,
                    st.stageIndex,
                    st.corpsePoint,
                    st.targetEntity,
                    PreviewReturn.stageEdit(st.profile, st.stageIndex));
            return;
        }

        if (action.equals("add_stage")) {
            // The mode is remembered so the type picked next either appends a stage or replaces
            // the current one, and so type_cancel knows which view to go back to.
            st.typeMode = TypeSelectMode.ADD;
            openTypeSelect(player);
            return;
        }

        if (action.equals("change_type")) {
            st.typeMode = TypeSelectMode.CHANGE;
            openTypeSelect(player);
            return;
        }

        if (action.startsWith("type:")) {
            String raw = action.substring("type:".length());
            // A name that matches no stage type falls back to HOLD.
            StageType type = StageType.fromString(raw, StageType.HOLD);
            applyTypeSelection(player, st.profile, st.stageIndex, type, st.typeMode);
            return;
        }

        if (action.equals("type_cancel")) {
            if (st.typeMode == TypeSelectMode.ADD) {
                openStageList(player, st.profile);
            } else {
                openStageEdit(player, st.profile, st.stageIndex);
            }
            return;
        }

        if (action.equals("reset_profile")) {
            // A plain click only warns and leaves the inventory open; only a shift-click carries
            // out the reset.
            if (!shift) {
                Chat.send(player, module.owningPlugin(), "&cShift-click to confirm reset.");
                return;
            }
            // Clears this profile's override section, asks the module to save the overrides and
            // reloads the profiles before the list is drawn again.
            module.clearOverrideSection("profiles." + st.profile.name());
            module.saveOverridesSoon(1L);
            module.reloadProfilesOnly();
            Chat.send(player, module.owningPlugin(), "&aProfile reset to defaults.");
            openStageList(player, st.profile);
            return;
        }

        if (action.equals("delete_stage")) {
            if (!shift) {
                Chat.send(player, module.owningPlugin(), "&cShift-click to confirm delete.");
                return;
            }
            deleteStage(player, st.profile, st.stageIndex);
            return;
        }

        if (action.equals("duplicate_stage")) {
            duplicateStage(player, st.profile, st.stageIndex);
            return;
        }

        if (action.equals("move_up")) {
            moveStage(player, st.profile, st.stageIndex, -1);
            return;
        }

        if (action.equals("move_down")) {
            moveStage(player, st.profile, st.stageIndex, 1);
            return;
        }

        if (action.startsWith("param:")) {
            String raw = action.substring("param:".length());
            StageField field;
            try {
                // valueOf throws for a name that is not a field, and that case is treated as no
                // action.
                field = StageField.valueOf(raw);
            } catch (IllegalArgumentException ex) {
                return;
            }
            adjustParameter(player, st.profile, st.stageIndex, field, click, shift);
            return;
        }
    }

    private void openTypeSelect(Player player) {
        EditorHolder holder = new EditorHolder(EditorView.TYPE_SELECT);
        Inventory inv = Bukkit.createInventory(holder, 27, color("&cPick Stage Type"));
        holder.bind(inv);

        // Starts at slot 10 and jumps from 17 to 19, so the six stage types take slots 10 to 15.
        int slot = 10;
        for (StageType t : StageType.values()) {
            inv.setItem(slot++, typeItem(t));
            if (slot == 17) slot = 19;
        }

        inv.setItem(26, item(Material.ARROW, "&7Cancel", lore("&7Back to the stage editor."), "type_cancel"));

        fillBlanks(inv);
        player.openInventory(inv);
    }

    private void openAnchors(Player player) {
        EditorState st = state(player);

        EditorHolder holder = new EditorHolder(EditorView.ANCHORS);
        Inventory inv = Bukkit.createInventory(holder, 27, color("&cEditor Anchors"));
        holder.bind(inv);

        inv.setItem(10, item(Material.GRASS_BLOCK, "&aSet corpse point (here)",
                lore("&7Sets the corpse point to your", "&7current location.", "", "&fClick&7 to set."),
                "corpse_here"));

        inv.setItem(11, item(Material.STONE, "&aSet corpse point (look)",
                lore("&7Sets the corpse point to the", "&7top of the block you're looking at.", "", "&fClick&7 to set."),
                "corpse_look"));

        inv.setItem(14, item(Material.NAME_TAG, "&eSet target (look)",
                lore("&7Sets the target to the living entity", "&7you're looking at (player or mob).", "", "&fClick&7 to set."),
                "target_look"));

        inv.setItem(15, item(Material.BARRIER, "&7Clear target",
                lore("&7Clears the current target.", "", "&fClick&7 to clear."),
                "clear_target"));

        // The summary reads the state at the moment of opening, which is why each anchor action
        // reopens this view after changing a value.
        inv.setItem(22, anchorsSummaryItem(st));

        inv.setItem(26, item(Material.ARROW, "&7Done", lore("&7Back to stage list."), "anchor_done"));

        fillBlanks(inv);
        player.openInventory(inv);
    }

    private void applyTypeSelection(Player player, DeathProfileKey profile, int stageIndex, StageType type, TypeSelectMode mode) {
        List<StageConfig> stages = loadStageConfigs(profile);

        if (mode == TypeSelectMode.ADD) {
            // ADD ignores stageIndex and appends the new type's defaults at the end, then edits
            // the new last stage; with three stages the new one is index 3, shown as #4.
            StageConfig def = StageDefaults.forType(type);
            stages.add(def);
            saveStageConfigs(profile, stages);
            int newIndex = stages.size() - 1;
            state(player).stageIndex = newIndex;
            openStageEdit(player, profile, newIndex);
            return;
        }

        if (stageIndex < 0 || stageIndex >= stages.size()) {
            openStageList(player, profile);
            return;
        }

        StageConfig current = stages.get(stageIndex);
        // Changing type starts from the new type's defaults and carries over only seconds and the
        // FOV amplifier, so radius, height, rise, rotation and pan go back to that type's
        // defaults.
        StageConfig def = StageDefaults.forType(type);
        def.seconds = current.seconds;
        def.fovSpeedAmplifier = current.fovSpeedAmplifier;

        stages.set(stageIndex, def);
        saveStageConfigs(profile, stages);
        openStageEdit(player, profile, stageIndex);
    }

    private void adjustParameter(Player player, DeathProfileKey profile, int stageIndex, StageField field, ClickType click, boolean shift) {
        List<StageConfig> stages = loadStageConfigs(profile);
        if (stageIndex < 0 || stageIndex >= stages.size()) {
            openStageList(player, profile);
            return;
        }

        StageConfig s = stages.get(stageIndex);

        // Fields the type does not use are refused here as well, although paramItem already gives
        // them a "noop" action.
        if (!field.appliesTo(s.type)) {
            Chat.send(player, module.owningPlugin(), "&7That field isn't used by this stage type.");
            return;
        }

        // Middle click switches to typed input in chat instead of stepping the value.
        if (click == ClickType.MIDDLE) {
            promptExactValue(player, profile, stageIndex, field, s);
            return;
        }

        // isLeftClick and isRightClick include the shift variants, so shift-left adds stepShift
        // and shift-right subtracts it; clicks that are neither, such as a number key, change
        // nothing.
        double step = shift ? field.stepShift : field.step;
        double delta;
        if (click.isLeftClick()) delta = step;
        else if (click.isRightClick()) delta = -step;
        else return;

        // Each value is clamped to the field's range after stepping; the integer FOV amplifier is
        // clamped as a double and then rounded back to an int.
        switch (field) {
            case SECONDS -> s.seconds = clamp(s.seconds + delta, field.min, field.max);
            case RADIUS -> s.radius = clamp(s.radius + delta, field.min, field.max);
            case HEIGHT -> s.height = clamp(s.height + delta, field.min, field.max);
            case RISE -> s.rise = clamp(s.rise + delta, field.min, field.max);
            case ROTATION_DEGREES -> s.rotationDegrees = clamp(s.rotationDegrees + delta, field.min, field.max);
            case PAN_AMPLITUDE -> s.panAmplitude = clamp(s.panAmplitude + delta, field.min, field.max);
            case FOV_SPEED_AMPLIFIER -> s.fovSpeedAmplifier = (int) Math.round(clamp(s.fovSpeedAmplifier + delta, field.min, field.max));
        }

        // Writes back the same object taken from the list; it is the save that makes the change
        // last.
        stages.set(stageIndex, s);
        saveStageConfigs(profile, stages);

        openStageEdit(player, profile, stageIndex);
    }

    private void promptExactValue(Player player, DeathProfileKey profile, int stageIndex, StageField field, StageConfig stage) {
        EditorState st = state(player);
        // The pending input records profile, index and field, so the chat reply goes to the stage
        // chosen now even if the state's profile or index changes meanwhile.
        st.pendingInput = new PendingInput(profile, stageIndex, field);
        // An earlier timeout is cancelled before the new one is scheduled, so each state holds at
        // most one timeout task.
        cancelInputTimeout(st);
        // 20 ticks per second times 60 gives one minute before the input is dropped and the stage
        // editor reopens; the task does nothing if the player has left or the input was already
        // answered.
        st.inputTimeout = module.owningPlugin().getServer().getScheduler().runTaskLater(module.owningPlugin(), () -> {
            if (!player.isOnline()) return;
            if (st.pendingInput == null) return;
            st.pendingInput = null;
            Chat.send(player, module.owningPlugin(), "&7Input timed out.");
            openStageEdit(player, profile, stageIndex);
        }, 20L * 60L);

        // Closing the inventory frees the player to type; since the view is STAGE_EDIT, onClose
        // leaves the state as it is.
        player.closeInventory();

        String current = formatFieldValue(field, stage);
        Chat.send(player, module.owningPlugin(), "&7Enter a value for &f" + field.display + "&7.");
        Chat.send(player, module.owningPlugin(), "&7Current: &f" + current);
        Chat.send(player, module.owningPlugin(), "&7Type &fcancel&7 to abort.");
    }

    private void applyExactValue(Player player, DeathProfileKey profile, int stageIndex, StageField field, String raw) {
        EditorState st = state(player);
        // Once a timeout has fired there is nothing left to apply.
        if (st.pendingInput == null) return;

        List<StageConfig> stages = loadStageConfigs(profile);
        // The stage is checked again because the list may have changed between prompt and reply; a
        // stage that is gone or a field no longer used ends the input instead of asking for a
        // retry.
        if (stageIndex < 0 || stageIndex >= stages.size()) {
            st.pendingInput = null;
            cancelInputTimeout(st);
            openStageList(player, profile);
            return;
        }

        StageConfig s = stages.get(stageIndex);
        if (!field.appliesTo(s.type)) {
            st.pendingInput = null;
            cancelInputTimeout(st);
            Chat.send(player, module.owningPlugin(), "&7That field isn't used by this stage type.");
            openStageEdit(player, profile, stageIndex);
            return;
        }

        try {
            // Double.parseDouble accepts forms such as "1e2" and "NaN". NaN would pass clamp
            // unchanged, because both comparisons are false, so it is refused here.
            double v = Double.parseDouble(raw);
            if (Double.isNaN(v)) throw new NumberFormatException(raw);
            // Entries outside the range are clamped rather than refused, so a value above
            // field.max is stored as field.max; for the FOV amplifier, "2.5" rounds to 3.
            v = clamp(v, field.min, field.max);

            switch (field) {
                case SECONDS -> s.seconds = v;
                case RADIUS -> s.radius = v;
                case HEIGHT -> s.height = v;
                case RISE -> s.rise = v;
                case ROTATION_DEGREES -> s.rotationDegrees = v;
                case PAN_AMPLITUDE -> s.panAmplitude = v;
                case FOV_SPEED_AMPLIFIER -> s.fovSpeedAmplifier = (int) Math.round(v);
            }

            stages.set(stageIndex, s);
            saveStageConfigs(profile, stages);

            // The input is cleared only after a successful save; on a parse failure the pending
            // input and its timeout remain, so the next chat message is tried again.
            st.pendingInput = null;
            cancelInputTimeout(st);

            Chat.send(player, module.owningPlugin(), "&aUpdated &f" + field.display + "&a.");
            openStageEdit(player, profile, stageIndex);
        } catch (NumberFormatException ex) {
            Chat.send(player, module.owningPlugin(), "&cInvalid number. Try again, or type &fcancel&c.");
        }
    }

    private void deleteStage(Player player, DeathProfileKey profile, int stageIndex) {
        List<StageConfig> stages = loadStageConfigs(profile);
        if (stageIndex < 0 || stageIndex >= stages.size()) {
            openStageList(player, profile);
            return;
        }
        // Removal shifts every later stage down one index, so the list view is shown afterwards
        // instead of an editor for an index that now names another stage.
        stages.remove(stageIndex);
        saveStageConfigs(profile, stages);
        Chat.send(player, module.owningPlugin(), "&aStage deleted.");
        openStageList(player, profile);
    }

    private void duplicateStage(Player player, DeathProfileKey profile, int stageIndex) {
        List<StageConfig> stages = loadStageConfigs(profile);
        if (stageIndex < 0 || stageIndex >= stages.size()) {
            openStageList(player, profile);
            return;
        }
        // The copy goes directly after the original and the editor moves to it, so duplicating #2
        // opens #3.
        StageConfig copy = stages.get(stageIndex).copy();
        stages.add(stageIndex + 1, copy);
        saveStageConfigs(profile, stages);
        Chat.send(player, module.owningPlugin(), "&aStage duplicated.");
        openStageEdit(player, profile, stageIndex + 1);
    }

    private void moveStage(Player player, DeathProfileKey profile, int stageIndex, int delta) {
        List<StageConfig> stages = loadStageConfigs(profile);
        if (stageIndex < 0 || stageIndex >= stages.size()) {
            openStageList(player, profile);
            return;
        }

        // A move past either end, such as index 0 moving up to -1, returns quietly and leaves the
        // current view open.
        int to = stageIndex + delta;
        if (to < 0 || to >= stages.size()) return;

        // Removing and then inserting at an index one away swaps the two neighbours: A, B, C with
        // index 1 moved down gives A, C, B, and the editor follows to index 2.
        StageConfig s = stages.remove(stageIndex);
        stages.add(to, s);
        saveStageConfigs(profile, stages);
        state(player).stageIndex = to;
        openStageEdit(player, profile, to);
    }

    /**
     * The target's stages are replaced as a whole by copies of the source's stages, and the source
     * itself is left unchanged.
     */
    private void copyFromProfile(Player player, DeathProfileKey source, DeathProfileKey target) {
        List<StageConfig> srcStages = loadStageConfigs(source);
        List<StageConfig> copy = new ArrayList<>();
        for (StageConfig s : srcStages) {
            copy.add(s.copy());
        }
        saveStageConfigs(target, copy);
        Chat.send(player, module.owningPlugin(), "&aCopied stages from &f" + prettyProfile(source) + "&a.");
    }

    /**
     * Read afresh on every call, so each edit starts from the config as it stands and no cached
     * list can go stale.
     */
    private List<StageConfig> loadStageConfigs(DeathProfileKey profile) {
        return StageConfigIO.load(module.getConfig(), profile);
    }

    /**
     * Every change goes through here, and each caller then redraws from loadStageConfigs.
     */
    private void saveStageConfigs(DeathProfileKey profile, List<StageConfig> stages) {
        StageConfigIO.save(module, profile, stages);
    }

    private EditorState state(Player player) {
        // computeIfAbsent builds the state once per player; the corpse point defaults to where the
        // player stood at that moment and the target starts empty.
        return states.computeIfAbsent(player.getUniqueId(), id -> {
            EditorState st = new EditorState();
            st.corpsePoint = player.getLocation().clone();
            return st;
        });
    }

    /**
     * The field is cleared after cancelling, so calling this again is harmless and a null field
     * means no timeout is pending.
     */
    private void cancelInputTimeout(EditorState st) {
        if (st.inputTimeout != null) {
            st.inputTimeout.cancel();
            st.inputTimeout = null;
        }
    }

    private ItemStack profileItem(DeathProfileKey key) {
        CameraProfile prof = module.getCameraProfile(key);
        int stageCount = (prof == null) ? 0 : prof.stages.size();
        // Counts come from the module's loaded CameraProfile, not from the stage configs; total
        // ticks divided by 20 give seconds, so 130 ticks show as 6.50s, and a missing profile
        // shows 0 stages and 0s.
        double seconds = (prof == null) ? 0.0 : (prof.getTotalTicks() / 20.0);
        // Shown exactly as read from profiles.durationMultiplier, with 1 when the key is absent.
        double mult = module.getConfig().getDouble("profiles.durationMultiplier", 1.0);

        return item(Material.ENDER_EYE, "&f" + prettyProfile(key),
                lore(
                        "&7Stages: &f" + stageCount,
                        "&7Duration: &f" + fmt(seconds) + "s",
                        "&7Multiplier: &f" + fmt(mult),
                        "",
                        "&fClick&7 to edit."
                ),
                "profile:" + key.name());
    }

    /**
     * Its "noop" action makes the info item inert.
     */
    private ItemStack profileInfoItem(DeathProfileKey profile) {
        CameraProfile prof = module.getCameraProfile(profile);
        int stageCount = (prof == null) ? 0 : prof.stages.size();
        double seconds = (prof == null) ? 0.0 : (prof.getTotalTicks() / 20.0);

        return item(Material.WRITABLE_BOOK, "&f" + prettyProfile(profile),
                lore(
                        "&7Click a stage to edit it.",
                        "&7Changes are saved to:",
                        "&fplugins/DeathPlus/death-spectate-overrides.yml",
                        "",
                        "&7Stages: &f" + stageCount,
                        "&7Total: &f" + fmt(seconds) + "s"
                ),
                "noop");
    }

    private ItemStack stageItem(int index, StageConfig s) {
        // The exhaustive switch gives each stage type its own icon.
        Material mat = switch (s.type) {
            case FOCUS_KILLER_ORBIT -> Material.TARGET;
            case FOCUS_KILLER_PAN_SIDE -> Material.SPYGLASS;
            case TRANSITION_TO_CORPSE -> Material.REPEATER;
            case CORPSE_OVERVIEW_ORBIT -> Material.MAP;
            case CORPSE_INDOOR_PAN -> Material.LANTERN;
            case HOLD -> Material.CLOCK;
        };

        List<String> lore = new ArrayList<>();
        lore.add("&7Type: &f" + prettyStageType(s.type));
        lore.add("&7Seconds: &f" + fmt(s.seconds));

        // Only the fields a type uses are listed; HOLD and TRANSITION_TO_CORPSE reach the default
        // branch and show just their type and seconds.
        switch (s.type) {
            case FOCUS_KILLER_ORBIT -> {
                lore.add("&7Radius: &f" + fmt(s.radius));
                lore.add("&7Height: &f" + fmt(s.height));
                lore.add("&7Rotation: &f" + fmt(s.rotationDegrees));
            }
            case FOCUS_KILLER_PAN_SIDE, CORPSE_INDOOR_PAN -> {
                lore.add("&7Radius: &f" + fmt(s.radius));
                lore.add("&7Height: &f" + fmt(s.height));
                lore.add("&7Pan: &f" + fmt(s.panAmplitude));
            }
            case CORPSE_OVERVIEW_ORBIT -> {
                lore.add("&7Rise: &f" + fmt(s.rise));
                lore.add("&7Radius: &f" + fmt(s.radius));
                lore.add("&7Height: &f" + fmt(s.height));
                lore.add("&7Rotation: &f" + fmt(s.rotationDegrees));
            }
            default -> {}
        }

        // The FOV amplifier line is added only when it is non-zero.
        if (s.fovSpeedAmplifier != 0) {
            lore.add("&7FOV Speed Amp: &f" + s.fovSpeedAmplifier);
        }

        lore.add("");
        lore.add("&fClick&7 to edit.");

        // The list index is encoded in the action, so "stage:0" opens the stage shown as #1.
        return item(mat, "&fStage #" + (index + 1), lore, "stage:" + index);
    }

    private ItemStack stageTypeItem(StageType type) {
        return item(Material.COMPASS, "&fStage Type",
                lore("&7Current: &f" + prettyStageType(type), "", "&fClick&7 to change."), "change_type");
    }

    private ItemStack typeItem(StageType type) {
        return item(Material.PAPER, "&f" + prettyStageType(type),
                lore("&7Select this type."), "type:" + type.name());
    }

    private ItemStack stageSummaryItem(DeathProfileKey profile, int stageIndex, StageConfig stage) {
        double mult = module.getConfig().getDouble("profiles.durationMultiplier", 1.0);
        double effectiveSeconds = stage.seconds * mult;

        List<String> lore = new ArrayList<>();
        lore.add("&7Profile: &f" + prettyProfile(profile));
        lore.add("&7Stage: &f#" + (stageIndex + 1));
        lore.add("&7Type: &f" + prettyStageType(stage.type));
        lore.add("&7Seconds: &f" + fmt(stage.seconds));
        // The effective line appears only when the multiplier differs from 1 by more than 0.001;
        // for example 4 seconds with multiplier 1.5 shows "Effective: 6s (multiplier 1.50)".
        if (Math.abs(mult - 1.0) > 0.001) {
            lore.add("&7Effective: &f" + fmt(effectiveSeconds) + "s &7(multiplier " + fmt(mult) + ")");
        }
        lore.add("");
        lore.add("&7Adjust with: ");
        lore.add("&fLeft&7/+ | &fRight&7/- | &fShift&7 = bigger steps");
        lore.add("&fMiddle&7 = type exact value in chat");
        return item(Material.WRITABLE_BOOK, "&fStage Editor", lore, "noop");
    }

    private ItemStack paramItem(DeathProfileKey profile, int stageIndex, StageConfig stage, StageField field) {
        boolean applies = field.appliesTo(stage.type);
        Material mat = applies ? Material.LIME_DYE : Material.GRAY_DYE;
        String title = (applies ? "&f" : "&7") + field.display;

        List<String> lore = new ArrayList<>();
        // Unused fields get gray dye and a "noop" action, so clicks on them never reach
        // adjustParameter.
        if (!applies) {
            lore.add("&7Not used by this stage type.");
            return item(mat, title, lore, "noop");
        }

        String current = formatFieldValue(field, stage);
        lore.add("&7Current: &f" + current);
        lore.add("");
        lore.add("&fLeft-click&7: +" + fmt(field.step));
        lore.add("&fRight-click&7: -" + fmt(field.step));
        lore.add("&fShift-click&7: +/-" + fmt(field.stepShift));
        lore.add("&fMiddle-click&7: set exact");

        // The enum name in the action is turned back into the field by StageField.valueOf in
        // handleAction.
        return item(mat, title, lore, "param:" + field.name());
    }

    private ItemStack anchorsItem(Player player) {
        EditorState st = state(player);

        List<String> lore = new ArrayList<>();
        lore.add("&7Corpse: &f" + fmtLoc(st.corpsePoint));
        lore.add("&7Target: &f" + fmtTargetName(st.targetEntity));
        lore.add("");
        lore.add("&fClick&7 to edit anchors.");
        return item(Material.COMPASS, "&eAnchors", lore, "anchors");
    }

    private ItemStack anchorsSummaryItem(EditorState st) {
        return item(Material.BOOK, "&fCurrent Anchors",
                lore(
                        "&7Corpse: &f" + fmtLoc(st.corpsePoint),
                        "&7Target: &f" + fmtTargetName(st.targetEntity),
                        "",
                        "&7Tip: target is optional."
                ),
                "noop");
    }

    private ItemStack item(Material mat, String name, List<String> lore, String action) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        // Without meta the stack is returned with no name, lore or action, so getAction yields
        // null and clicks on it are ignored.
        if (meta == null) return it;

        meta.setDisplayName(color(name));

        if (lore != null && !lore.isEmpty()) {
            List<String> colored = new ArrayList<>();
            for (String line : lore) colored.add(color(line));
            meta.setLore(colored);
        }

        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        // These two flags are looked up by name, so the code still runs on servers whose ItemFlag
        // lacks either of them.
        addItemFlagIfPresent(meta, "HIDE_POTION_EFFECTS");
        addItemFlagIfPresent(meta, "HIDE_ADDITIONAL_TOOLTIP");

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // A null action leaves the key unset, giving an item that onClick ignores.
        if (action != null) {
            pdc.set(actionKey, PersistentDataType.STRING, action);
        }

        it.setItemMeta(meta);
        return it;
    }

    private static void addItemFlagIfPresent(ItemMeta meta, String flagName) {
        if (meta == null || flagName == null || flagName.isBlank()) return;
        try {
            meta.addItemFlags(ItemFlag.valueOf(flagName));
        } catch (IllegalArgumentException ignored) {
            // Ignore flags not present on this server version.
        }
    }

    /**
     * Arrays.asList gives a fixed-size list; item() only reads it.
     */
    private List<String> lore(String... lines) {
        return Arrays.asList(lines);
    }

    private void fillBlanks(Inventory inv) {
        // The blank name and the "noop" action make every filled slot inert.
        ItemStack filler = item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of(), "noop");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }
    }

    private String getAction(ItemStack it) {
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return null;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        return pdc.get(actionKey, PersistentDataType.STRING);
    }

    private static String color(String s) {
        // Translates '&' codes into the section-sign colour codes that the client renders.
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    private static double clamp(double v, double min, double max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    private String fmt(double v) {
        // Values within 0.0001 of a whole number print without decimals, so 3.00004 shows as "3";
        // others use two decimals in the US locale, so 0.5 shows as "0.50" with a dot on any
        // server.
        if (Math.abs(v - Math.round(v)) < 0.0001) {
            return String.valueOf((int) Math.round(v));
        }
        return String.format(Locale.US, "%.2f", v);
    }

    private String fmtLoc(Location loc) {
        if (loc == null || loc.getWorld() == null) return "(unset)";
        // Coordinates are floored to block positions, so x = -0.5 shows as -1, the block the point
        // lies in.
        return loc.getWorld().getName() + " " + (int) Math.floor(loc.getX()) + "," + (int) Math.floor(loc.getY()) + "," + (int) Math.floor(loc.getZ());
    }

    private String fmtTargetName(UUID targetId) {
        if (targetId == null) return "(none)";
        Entity e = null;
        try {
            // Any error from the lookup is swallowed and reported as "(missing)", the same as an
            // entity that is not found.
            e = Bukkit.getEntity(targetId);
        } catch (Throwable ignored) {
        }
        if (e == null) return "(missing)";
        return e.getName();
    }

    private String prettyProfile(DeathProfileKey key) {
        // A null key prints as "DEFAULT" in capitals, while the DEFAULT constant prints as
        // "Default".
        if (key == null) return "DEFAULT";
        return switch (key) {
            case PVP_MELEE -> "PVP Melee";
            case PVP_PROJECTILE -> "PVP Projectile";
            case MOB_MELEE -> "Mob Melee";
            case MOB_PROJECTILE -> "Mob Projectile";
            case FALL -> "Fall";
            case DROWN -> "Drown";
            case EXPLOSION -> "Explosion";
            case VOID -> "Void";
            case DEFAULT -> "Default";
        };
    }

    private String prettyStageType(StageType type) {
        // A null type is shown as "HOLD".
        if (type == null) return "HOLD";
        return switch (type) {
            case FOCUS_KILLER_ORBIT -> "Focus target (orbit)";
            case FOCUS_KILLER_PAN_SIDE -> "Focus target (pan)";
            case TRANSITION_TO_CORPSE -> "Transition to corpse";
            case CORPSE_OVERVIEW_ORBIT -> "Corpse overview (orbit)";
            case CORPSE_INDOOR_PAN -> "Corpse indoor (pan)";
            case HOLD -> "Hold";
        };
    }

    private String formatFieldValue(StageField field, StageConfig stage) {
        return switch (field) {
            case SECONDS -> fmt(stage.seconds);
            case RADIUS -> fmt(stage.radius);
            case HEIGHT -> fmt(stage.height);
            case RISE -> fmt(stage.rise);
            case ROTATION_DEGREES -> fmt(stage.rotationDegrees);
            case PAN_AMPLITUDE -> fmt(stage.panAmplitude);
            // The FOV amplifier is an int and is printed as is rather than through fmt.
            case FOV_SPEED_AMPLIFIER -> String.valueOf(stage.fovSpeedAmplifier);
        };
    }
}
