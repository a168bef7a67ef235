/*
 * Builds chest-inventory menus that let a player edit the module's UI message settings: a main
 * menu for the actionbar and bossbar countdowns, a picker of death profiles, and paged lists of
 * title/subtitle entries for each profile. Every button stores an action string in its persistent
 * data, and onClick reads that string and dispatches on it. The per-player state in states (view,
 * profile, page, pending input) links the menus to chat. A text edit records a pending input and
 * closes the inventory, then onChat cancels the player's next chat line and applies it on the main
 * thread. Writes go through module overrides followed by saveOverridesNow and reload, and menus
 * read back from getConfig, so a reopened menu shows the new values.
 */
package co.priveza.deathspectate.editor.ui;

import co.priveza.deathplus.DeathPlusPlugin;
import co.priveza.deathplus.util.Chat;
import co.priveza.deathspectate.DeathSpectateModule;
import co.priveza.deathspectate.model.DeathProfileKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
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
import org.bukkit.persistence.PersistentDataType;

/**
 * GUI editor for configurable UI messages:
 *  - Spectate bossbar title/countdown text
 *  - Spectate actionbar countdown text
 *  - Death title titles/subtitles for each DeathProfileKey
 *
 * Everything is stored using DeathSpectateModule overrides + config reload,
 * so changes persist and apply instantly.
 */
public final class SpectateUiMessageEditor implements Listener {

    /**
     * Entries fill slots 0 to 44 of the 54-slot list inventory, which leaves slots 45 to 53 for
     * controls. For example, the second page (page 1) shows entries 45 to 89.
     */
    private static final int ENTRIES_PER_PAGE = 45;

    private final DeathSpectateModule module;
    /**
     * Only items built by item() carry a value under this key. onClick ignores any clicked item
     * without one, such as the glass filler panes.
     */
    private final NamespacedKey actionKey;

    /**
     * The map is concurrent because onChat reads it on the async chat thread while click handlers
     * write to it on the main thread. state() creates entries on demand, and quit or shutdown
     * removes them.
     */
    private final Map<UUID, UiEditorState> states = new ConcurrentHashMap<>();

    /**
     * Registration happens here as soon as the object is built, so shutdown has to unregister the
     * handlers again.
     */
    public SpectateUiMessageEditor(DeathSpectateModule module) {
        this.module = Objects.requireNonNull(module, "module");
        this.actionKey = new NamespacedKey(module.owningPlugin(), "ds_ui_action");
        module.owningPlugin().getServer().getPluginManager().registerEvents(this, module.owningPlugin());
    }

    /**
     * Only inventories held by UiEditorHolder are closed. Clearing states also drops any chat edit
     * a player has pending.
     */
    public void shutdown() {
        // Close any open UI editor inventories
        for (Player p : Bukkit.getOnlinePlayers()) {
            Inventory top = p.getOpenInventory().getTopInventory();
            if (top != null && top.getHolder() instanceof UiEditorHolder) {
                p.closeInventory();
            }
        }
        states.clear();
        HandlerList.unregisterAll(this);
    }

    /**
     * Resets the view to MAIN and clears the profile, so a later cancelled chat edit returns here.
     * Values are read fresh from config on each open, so the lore shows the current toggle state
     * and text.
     */
    public void openMain(Player player) {
        if (player == null) return;

        UiEditorState st = state(player);
        st.view = UiEditorView.MAIN;
        st.profile = null;

        UiEditorHolder holder = new UiEditorHolder(UiEditorView.MAIN);
        Inventory inv = Bukkit.createInventory(holder, 27, color("&cDeathSpectate &8UI Messages"));
        holder.bind(inv);

        // These defaults (bossbar true, actionbar false) must match the enabledDefault values that
        // onClick passes to handleToggleOrEditText, or a toggle on a missing key would flip from a
        // different starting value than the one displayed.
        boolean bossEnabled = module.getConfig().getBoolean("ui.bossbar.enabled", true);
        // String.valueOf turns a null result into the text "null" instead of throwing.
        String bossTitle = String.valueOf(module.getConfig().getString("ui.bossbar.title", "&cRespawning in &f{seconds}&c..."));

        boolean actionEnabled = module.getConfig().getBoolean("ui.actionbar.enabled", false);
        String actionText = String.valueOf(module.getConfig().getString("ui.actionbar.text", "&cRespawning in &f{seconds}&c..."));

        // In the 27-slot layout the three main buttons sit in the middle row at slots 11, 13 and
        // 15, the help book at 22 and Back at 26.
        inv.setItem(11, item(Material.PAPER, "&cDeath Title Pools",
            lore("&7Edit the random title/subtitle tips",
                "&7shown when a player dies.",
                "",
                "&fClick&7 to edit per-death-type pools.",
                "&8Path: ui.messages.*"), "open_titles"));

        // The same material is passed for on and off, so only the lore shows the state. The
        // "actionbar" action sends middle, left and right clicks to handleToggleOrEditText.
        inv.setItem(13, toggleItem(actionEnabled,
            Material.NAME_TAG,
            Material.NAME_TAG,
            "&cActionbar Countdown",
            lore("&7Text shown each tick during",
                "&7the spectate countdown.",
                "",
                "&7Enabled: " + (actionEnabled ? "&aYES" : "&cNO"),
                "&7Text: &f" + previewLine(actionText),
                "",
                "&fMiddle click&7: toggle",
                "&fLeft click&7: edit text",
                "&fRight click&7: preview",
                "&8Path: ui.actionbar.*"), "actionbar"));

        inv.setItem(15, toggleItem(bossEnabled,
            Material.EXPERIENCE_BOTTLE,
            Material.EXPERIENCE_BOTTLE,
            "&cBossbar Countdown",
            lore("&7Text shown on the bossbar",
                "&7during the spectate countdown.",
                "",
                "&7Enabled: " + (bossEnabled ? "&aYES" : "&cNO"),
                "&7Title: &f" + previewLine(bossTitle),
                "",
                "&fMiddle click&7: toggle",
                "&fLeft click&7: edit title",
                "&fRight click&7: preview",
                "&8Path: ui.bossbar.*"), "bossbar"));

        // The "noop" action makes the click cancelled but otherwise inert.
        inv.setItem(22, item(Material.BOOK, "&7Placeholders",
            lore("&7Bossbar/actionbar text:",
                "&f{seconds} &7(remaining seconds)",
                "",
                "&7Title/subtitle pools:",
                "&f{player}&7, &f{killer}&7, &f{killer_type}&7, &f{distance}",
                "&f{profile}&7, &f{world}&7, &f{x}&7, &f{y}&7, &f{z}&7, &f{seconds}",
                "",
                "&7Color codes: use &f& &7(example: &c, &7).",
                "",
                "&8Tip: edits save to:",
                "&fplugins/DeathPlus/death-spectate-overrides.yml"), "noop"));

        inv.setItem(26, item(Material.ARROW, "&7Back", lore("&7Return to DeathSpectate settings."), "back_settings"));

        // Must run after every button is placed, because it fills only the slots that are still
        // null.
        fillBlanks(inv);
        player.openInventory(inv);
    }

    /**
     * Resets page to 0 so that choosing a profile always starts on that profile's first page.
     */
    private void openTitleProfileSelect(Player player) {
        if (player == null) return;

        UiEditorState st = state(player);
        st.view = UiEditorView.TITLE_PROFILE_SELECT;
        st.profile = null;
        st.page = 0;

        UiEditorHolder holder = new UiEditorHolder(UiEditorView.TITLE_PROFILE_SELECT);
        Inventory inv = Bukkit.createInventory(holder, 27, color("&cDeath Titles &8Profiles"));
        holder.bind(inv);

        // Non-DEFAULT keys go into slots 10 to 16 and then 19 to 25. For example, after the 7th
        // key (slot 16) the counter reaches 17 and jumps to 19, so the 8th key lands at slot 19.
        // After slot 25 the loop stops, so at most 14 keys get a button.
        int slot = 10;
        for (DeathProfileKey key : DeathProfileKey.values()) {
            if (key == DeathProfileKey.DEFAULT) continue;
            int count = countTitleEntries(key);
            inv.setItem(slot, item(Material.PAPER, "&c" + prettyProfile(key),
                lore("&7Entries: &f" + count,
                    "",
                    "&fClick&7 to edit this pool."), "title_profile:" + key.name()));
            slot++;
            if (slot == 17) slot = 19;
            if (slot >= 26) break;
        }

        // Default pool at bottom center-ish
        int defaultCount = countTitleEntries(DeathProfileKey.DEFAULT);
        // DEFAULT is skipped in the loop and placed here at slot 22 with its own wording.
        inv.setItem(22, item(Material.BOOK, "&c" + prettyProfile(DeathProfileKey.DEFAULT),
            lore("&7Entries: &f" + defaultCount,
                "",
                "&7Used when a death type has no pool.",
                "",
                "&fClick&7 to edit DEFAULT."), "title_profile:" + DeathProfileKey.DEFAULT.name()));

        inv.setItem(26, item(Material.ARROW, "&7Back", lore("&7Return to UI Messages."), "back_main"));

        fillBlanks(inv);
        player.openInventory(inv);
    }

    /**
     * The list is rebuilt from config on each open, so it reflects the latest saved edit. The
     * stored page is reused, so reopening after an edit stays on the same page.
     */
    private void openTitleList(Player player, DeathProfileKey profile) {
        if (player == null || profile == null) return;

        UiEditorState st = state(player);
        st.view = UiEditorView.TITLE_LIST;
        st.profile = profile;

        List<TitleEntry> entries = loadTitleEntries(profile);
        // A negative page is clamped to 0.
        int page = Math.max(0, st.page);
        // Example: with 46 entries and page 1, start is 45 and end is min(46, 90) = 46, so one
        // entry is shown in slot 0.
        int start = page * ENTRIES_PER_PAGE;
        int end = Math.min(entries.size(), start + ENTRIES_PER_PAGE);

        UiEditorHolder holder = new UiEditorHolder(UiEditorView.TITLE_LIST);
        Inventory inv = Bukkit.createInventory(holder, 54, color("&cTitles: &f" + prettyProfile(profile)));
        holder.bind(inv);

        // The slot is relative to the page, but the action holds the absolute index i. A click
        // therefore maps back to the right entry on any page.
        for (int i = start; i < end; i++) {
            int slot = i - start;
            inv.setItem(slot, titleEntryItem(i, entries.get(i)));
        }

        // bottom row
        inv.setItem(45, item(Material.ARROW, "&7Back", lore("&7Back to profile list."), "back_profiles"));
        inv.setItem(46, item(Material.EMERALD, "&aAdd Entry",
            lore("&7Adds a new title/subtitle entry.",
                "",
                "&fClick&7 to add."), "title_add"));
        inv.setItem(47, item(Material.BARRIER, "&cReset Pool",
            lore("&7Removes overrides for this pool",
                "&7and reloads defaults from death-spectate.yml.",
                "",
                "&fClick&7 to reset."), "title_reset"));

        // page is zero-based. The Prev button's "Page " + page names the previous page in
        // one-based terms, and page + 2 names the next one. For example, on page index 1 Prev
        // reads "Page 1" and Next reads "Page 3".
        if (page > 0) {
            inv.setItem(52, item(Material.ARROW, "&7Prev Page", lore("&7Page " + page + " of " + pages(entries.size())), "title_prev"));
        }
        // Next appears only when entries remain beyond this page.
        if (end < entries.size()) {
            inv.setItem(53, item(Material.ARROW, "&7Next Page", lore("&7Page " + (page + 2) + " of " + pages(entries.size())), "title_next"));
        }

        inv.setItem(49, item(Material.BOOK, "&7How to edit",
            lore("&fLeft click&7: edit title",
                "&fRight click&7: edit subtitle",
                "&fMiddle click&7: preview",
                "&fShift+Right&7: delete",
                "&fShift+Left&7: duplicate"), "noop"));

        fillBlanks(inv);
        player.openInventory(inv);
    }

    /**
     * e.getInventory() is the top inventory of the view, so clicks in the player's own inventory
     * are also cancelled while a menu is open. Those items carry no action key and then fall
     * through with no effect.
     */
    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;

        Inventory top = e.getInventory();
        if (!(top.getHolder() instanceof UiEditorHolder)) return;

        // Always cancel inside our UI inventory
        e.setCancelled(true);

        // Empty slots and items without meta stop here, after the cancel.
        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) return;

        String action = meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
        if (action == null || action.isEmpty()) return;

        UiEditorState st = state(player);

        if (action.equals("noop")) return;

        if (action.equals("close")) {
            player.closeInventory();
            return;
        }

        if (action.equals("open_titles")) {
            openTitleProfileSelect(player);
            return;
        }

        if (action.equals("back_main")) {
            openMain(player);
            return;
        }

        if (action.equals("back_profiles")) {
            st.page = 0;
            openTitleProfileSelect(player);
            return;
        }

        // Closes first, then opens the spectate settings page when the owning plugin is a
        // DeathPlusPlugin with a gui. Otherwise it only sends a chat confirmation.
        if (action.equals("back_settings")) {
            // Try to return to the DeathSpectate settings page if present.
            player.closeInventory();
            if (module.owningPlugin() instanceof DeathPlusPlugin dp && dp.gui() != null) {
                dp.gui().openSpectate(player);
            } else {
                Chat.send(player, module.owningPlugin(), "&7Done.");
            }
            return;
        }

        // The bar defaults passed here (false for actionbar, true for bossbar) mirror those used
        // in openMain.
        if (action.equals("actionbar")) {
            handleToggleOrEditText(player, e.getClick(), "ui.actionbar.enabled", false, "ui.actionbar.text",
                UiEditorState.InputField.ACTIONBAR_TEXT, "&aActionbar updated.");
            return;
        }
        if (action.equals("bossbar")) {
            handleToggleOrEditText(player, e.getClick(), "ui.bossbar.enabled", true, "ui.bossbar.title",
                UiEditorState.InputField.BOSSBAR_TITLE, "&aBossbar title updated.");
            return;
        }

        // Profile selection
        if (action.startsWith("title_profile:")) {
            String keyStr = action.substring("title_profile:".length());
            DeathProfileKey key = DeathProfileKey.fromString(keyStr, null);
            if (key == null) {
                Chat.send(player, module.owningPlugin(), "&cUnknown profile key: &f" + keyStr);
                return;
            }
            st.profile = key;
            st.page = 0;
            openTitleList(player, key);
            return;
        }

        // Appends a stock entry to the end of the freshly loaded list and saves the whole list.
        // The page is not changed, so on a full page the new entry appears on a later page.
        if (action.equals("title_add")) {
            if (st.profile == null) return;
            List<TitleEntry> entries = loadTitleEntries(st.profile);
            entries.add(new TitleEntry("&cYou Died", "&7Respawning..."));
            saveTitleEntries(st.profile, entries);
            openTitleList(player, st.profile);
            return;
        }

        // Removes the override section for this profile's path, so after the reload the pool comes
        // from the base configuration again.
        if (action.equals("title_reset")) {
            if (st.profile == null) return;
            module.clearOverrideSection(pathForProfile(st.profile));
            module.saveOverridesNow();
            module.reload();
            Chat.send(player, module.owningPlugin(), "&aReset title pool for &f" + prettyProfile(st.profile) + "&a.");
            openTitleList(player, st.profile);
            return;
        }

        if (action.equals("title_prev")) {
            st.page = Math.max(0, st.page - 1);
            if (st.profile != null) openTitleList(player, st.profile);
            return;
        }

        // There is no upper bound here because the Next button exists only when more entries
        // remain.
        if (action.equals("title_next")) {
            st.page = st.page + 1;
            if (st.profile != null) openTitleList(player, st.profile);
            return;
        }

        // A malformed index is ignored. handleTitleEntryClick re-checks the index against a
        // freshly loaded list, because config can change after the menu was built.
        if (action.startsWith("title_entry:")) {
            if (st.profile == null) return;
            int idx;
            try {
                idx = Integer.parseInt(action.substring("title_entry:".length()));
            } catch (NumberFormatException ex) {
                return;
            }
            handleTitleEntryClick(player, st.profile, idx, e.getClick());
            return;
        }
    }

    /**
     * Any drag while an editor is on top is cancelled, including drags that touch only the
     * player's own slots.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        Inventory top = e.getInventory();
        if (top.getHolder() instanceof UiEditorHolder) {
            e.setCancelled(true);
        }
    }

    /**
     * Keeping pending input is required: every edit flow closes the inventory before waiting for
     * the chat line.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // Pending chat input is kept when the inventory closes.
    }

    /**
     * Runs on the async chat thread and only reads state here. Cancelling the event keeps the
     * typed text out of public chat. Applying the change is deferred to the main thread, where
     * inventory and config calls belong. With ignoreCancelled, a line that another listener
     * already cancelled does not consume the pending edit.
     */
    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        Player player = e.getPlayer();
        UiEditorState st = states.get(player.getUniqueId());
        if (st == null || st.pending == null) return;

        e.setCancelled(true);
        String msg = e.getMessage();

        // Apply updates on main thread
        Bukkit.getScheduler().runTask(module.owningPlugin(), () -> handleChatInput(player, st, msg));
    }

    /**
     * Leaving drops the player's state, including any unfinished chat edit.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        states.remove(e.getPlayer().getUniqueId());
    }

    // -----------------------------
    // Logic
    // -----------------------------

    private void handleToggleOrEditText(Player player, ClickType click, String enabledPath, boolean enabledDefault, String textPath,
                                        UiEditorState.InputField inputField, String successMessage) {
        // MIDDLE is checked first because it is neither a left nor a right click. Shift variants
        // count as left or right in the later checks.
        if (player == null) return;

        // Flips the effective value: for example, a missing bossbar key reads as true, so false is
        // written. The change is saved and reloaded, then the main menu reopens so its lore shows
        // the new state.
        if (click == ClickType.MIDDLE) {
            // A missing key reads as the default openMain shows.
            boolean cur = module.getConfig().getBoolean(enabledPath, enabledDefault);
            module.setOverride(enabledPath, !cur);
            module.saveOverridesNow();
            module.reload();
            openMain(player);
            return;
        }

        // Replaces {seconds} with 5 in the preview, so "&cRespawning in &f{seconds}&c..." shows as
        // a colored "Respawning in 5...". The bossbar preview goes into the subtitle slot under an
        // empty title.
        if (click.isRightClick()) {
            String raw = String.valueOf(module.getConfig().getString(textPath, ""));
            String previewRaw = raw.replace("{seconds}", "5");
            String preview = Chat.color(previewRaw);
            if (inputField == UiEditorState.InputField.ACTIONBAR_TEXT) {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(preview));
                Chat.send(player, module.owningPlugin(), "&7Preview sent to your actionbar.");
            } else {
                // Bossbar text is previewed as a title.
                player.sendTitle("", preview, 0, 40, 10);
                Chat.send(player, module.owningPlugin(), "&7Preview sent as a title (bossbar preview).");
            }
            return;
        }

        // Records pending input with entry index -1, since bar text has no entry, and closes the
        // menu so the player can type. onChat then takes the next line.
        if (click.isLeftClick()) {
            UiEditorState st = state(player);
            st.pending = new UiEditorState.PendingInput(inputField, st.profile, -1);
            player.closeInventory();
            Chat.send(player, module.owningPlugin(), "&7Type the new text in chat.");
            Chat.send(player, module.owningPlugin(), "&8- &7Use &f& &7for colors (example: &c, &7).");
            Chat.send(player, module.owningPlugin(), "&8- &7Type &fcancel &7to abort.");
        }
    }

    /**
     * Shift checks must come before the plain right and left checks, because isRightClick and
     * isLeftClick are also true for shift clicks. Without this order, Shift+Right would open the
     * subtitle edit instead of deleting.
     */
    private void handleTitleEntryClick(Player player, DeathProfileKey profile, int index, ClickType click) {
        List<TitleEntry> entries = loadTitleEntries(profile);
        // If the list shrank after the menu was built, an out-of-range index does nothing.
        if (index < 0 || index >= entries.size()) return;

        if (click.isShiftClick() && click.isRightClick()) {
            // Removing shifts later entries down by one. The menu is rebuilt afterwards so the
            // buttons carry the new indices. Chat messages number entries from 1.
            entries.remove(index);
            saveTitleEntries(profile, entries);
            Chat.send(player, module.owningPlugin(), "&aDeleted entry #" + (index + 1) + " for &f" + prettyProfile(profile) + "&a.");
            openTitleList(player, profile);
            return;
        }

        if (click.isShiftClick() && click.isLeftClick()) {
            TitleEntry src = entries.get(index);
            // The copy goes right after its source. For example, duplicating #3 (index 2) inserts
            // the copy at index 3 and moves the old #4 to #5.
            entries.add(index + 1, new TitleEntry(src.title, src.subtitle));
            saveTitleEntries(profile, entries);
            Chat.send(player, module.owningPlugin(), "&aDuplicated entry #" + (index + 1) + " for &f" + prettyProfile(profile) + "&a.");
            openTitleList(player, profile);
            return;
        }

        if (click == ClickType.MIDDLE) {
            TitleEntry src = entries.get(index);
            // Only color codes are translated for this preview, so placeholders show as typed.
            player.sendTitle(Chat.color(src.title), Chat.color(src.subtitle), 5, 40, 10);
            Chat.send(player, module.owningPlugin(), "&7Previewed entry #" + (index + 1) + ".");
            return;
        }

        // The pending input records both profile and index so handleChatInput knows which entry to
        // change. st.profile is set as well, so a cancel reopens this profile's list.
        if (click.isRightClick()) {
            UiEditorState st = state(player);
            st.profile = profile;
            st.pending = new UiEditorState.PendingInput(UiEditorState.InputField.SUBTITLE_TEXT, profile, index);
            player.closeInventory();
            Chat.send(player, module.owningPlugin(), "&7Editing subtitle for entry #" + (index + 1) + " (&f" + prettyProfile(profile) + "&7).");
            Chat.send(player, module.owningPlugin(), "&7Current: &f" + previewLine(entries.get(index).subtitle));
            Chat.send(player, module.owningPlugin(), "&8Type the new subtitle, or &fcancel&8.");
            return;
        }

        if (click.isLeftClick()) {
            UiEditorState st = state(player);
            st.profile = profile;
            st.pending = new UiEditorState.PendingInput(UiEditorState.InputField.TITLE_TEXT, profile, index);
            player.closeInventory();
            Chat.send(player, module.owningPlugin(), "&7Editing title for entry #" + (index + 1) + " (&f" + prettyProfile(profile) + "&7).");
            Chat.send(player, module.owningPlugin(), "&7Current: &f" + previewLine(entries.get(index).title));
            Chat.send(player, module.owningPlugin(), "&8Type the new title, or &fcancel&8.");
        }
    }

    /**
     * Runs on the main thread through onChat. The text is trimmed, and "cancel" or "exit" in any
     * letter case aborts and reopens the last menu.
     */
    private void handleChatInput(Player player, UiEditorState st, String message) {
        if (player == null || st == null || st.pending == null) return;

        String raw = message == null ? "" : message.trim();
        if (raw.equalsIgnoreCase("cancel") || raw.equalsIgnoreCase("exit")) {
            st.pending = null;
            Chat.send(player, module.owningPlugin(), "&7Cancelled.");
            reopenAfterInput(player, st);
            return;
        }

        // pending is cleared before applying, so only one chat line is consumed. If two lines were
        // scheduled, the second run finds pending null and returns at the top.
        UiEditorState.PendingInput input = st.pending;
        st.pending = null;

        // Text is stored raw with & codes. Colors are translated only when the text is displayed.
        switch (input.field) {
            case ACTIONBAR_TEXT -> {
                module.setOverride("ui.actionbar.text", raw);
                module.saveOverridesNow();
                module.reload();
                Chat.send(player, module.owningPlugin(), "&aActionbar text saved.");
                openMain(player);
            }
            case BOSSBAR_TITLE -> {
                module.setOverride("ui.bossbar.title", raw);
                module.saveOverridesNow();
                module.reload();
                Chat.send(player, module.owningPlugin(), "&aBossbar title saved.");
                openMain(player);
            }
            case TITLE_TEXT, SUBTITLE_TEXT -> {
                DeathProfileKey profile = input.profile;
                int idx = input.entryIndex;
                // Title and subtitle edits are always created with a profile and a non-negative
                // index. This guards against state that does not match.
                if (profile == null || idx < 0) {
                    Chat.send(player, module.owningPlugin(), "&cEditor state error. Please re-open the UI editor.");
                    openMain(player);
                    return;
                }

                // The list is reloaded at apply time because it may have changed while the player
                // was typing. The index is checked against the current size.
                List<TitleEntry> entries = loadTitleEntries(profile);
                if (idx >= entries.size()) {
                    Chat.send(player, module.owningPlugin(), "&cThat entry no longer exists.");
                    openTitleList(player, profile);
                    return;
                }

                // Only the chosen field is replaced. The other field keeps its current value from
                // config.
                TitleEntry cur = entries.get(idx);
                if (input.field == UiEditorState.InputField.TITLE_TEXT) {
                    entries.set(idx, new TitleEntry(raw, cur.subtitle));
                } else {
                    entries.set(idx, new TitleEntry(cur.title, raw));
                }
                saveTitleEntries(profile, entries);

                Chat.send(player, module.owningPlugin(), "&aSaved entry #" + (idx + 1) + " for &f" + prettyProfile(profile) + "&a.");
                openTitleList(player, profile);
            }
        }
    }

    /**
     * Uses the view recorded when a menu was last opened and falls back to the main menu.
     */
    private void reopenAfterInput(Player player, UiEditorState st) {
        if (st.view == UiEditorView.TITLE_LIST && st.profile != null) {
            openTitleList(player, st.profile);
            return;
        }
        if (st.view == UiEditorView.TITLE_PROFILE_SELECT) {
            openTitleProfileSelect(player);
            return;
        }
        openMain(player);
    }

    // -----------------------------
    // Title storage helpers
    // -----------------------------

    private String pathForProfile(DeathProfileKey key) {
        // Example: DEFAULT maps to "ui.messages.DEFAULT".
        return "ui.messages." + key.name();
    }

    /**
     * Any error while reading counts as zero, so the profile picker still opens.
     */
    private int countTitleEntries(DeathProfileKey key) {
        try {
            return module.getConfig().getMapList(pathForProfile(key)).size();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Null maps are skipped, and a missing title or subtitle becomes an empty string. Non-string
     * values are converted with String.valueOf. The returned list is a new, mutable list that
     * callers edit and then pass to saveTitleEntries.
     */
    private List<TitleEntry> loadTitleEntries(DeathProfileKey key) {
        String path = pathForProfile(key);
        List<Map<?, ?>> raw = module.getConfig().getMapList(path);
        List<TitleEntry> out = new ArrayList<>();
        for (Map<?, ?> m : raw) {
            if (m == null) continue;
            Object t = m.get("title");
            Object s = m.get("subtitle");
            out.add(new TitleEntry(
                t == null ? "" : String.valueOf(t),
                s == null ? "" : String.valueOf(s)
            ));
        }
        return out;
    }

    /**
     * Writes the whole list as one override, replacing the previous one. LinkedHashMap keeps title
     * ahead of subtitle in each saved map. An empty list saves an empty pool, unlike title_reset,
     * which removes the override. The reload lets the next loadTitleEntries see the change.
     */
    private void saveTitleEntries(DeathProfileKey key, List<TitleEntry> entries) {
        if (key == null) return;
        if (entries == null) entries = new ArrayList<>();
        List<Map<String, Object>> out = new ArrayList<>();
        for (TitleEntry e : entries) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("title", e.title == null ? "" : e.title);
            m.put("subtitle", e.subtitle == null ? "" : e.subtitle);
            out.add(m);
        }
        module.setOverride(pathForProfile(key), out);
        module.saveOverridesNow();
        module.reload();
    }

    /**
     * Entries are immutable, so edits build a new record and set it into the list.
     */
    private record TitleEntry(String title, String subtitle) {
    }

    // -----------------------------
    // UI helpers
    // -----------------------------

    private UiEditorState state(Player p) {
        // Creates a player's state the first time any menu or handler touches it.
        return states.computeIfAbsent(p.getUniqueId(), id -> new UiEditorState());
    }

    /**
     * The name shows a one-based number and the action holds the zero-based index. For example,
     * index 0 gives "#1" and "title_entry:0".
     */
    private ItemStack titleEntryItem(int index, TitleEntry e) {
        String title = e == null ? "" : e.title;
        String subtitle = e == null ? "" : e.subtitle;
        String name = "&c#" + (index + 1) + " &7" + previewLine(title);
        List<String> lore = lore(
            "&7Title: &f" + previewLine(title),
            "&7Subtitle: &f" + previewLine(subtitle),
            "",
            "&fLeft click&7: edit title",
            "&fRight click&7: edit subtitle",
            "&fMiddle click&7: preview",
            "&fShift+Right&7: delete",
            "&fShift+Left&7: duplicate"
        );
        return item(Material.PAPER, name, lore, "title_entry:" + index);
    }

    /**
     * Every button is built here with a colored name and lore plus its action string. If the meta
     * is null, the stack carries no action and clicks on it are ignored.
     */
    private ItemStack item(Material material, String name, List<String> lore, String action) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(name));
            if (lore != null && !lore.isEmpty()) {
                List<String> out = new ArrayList<>();
                for (String l : lore) out.add(color(l));
                meta.setLore(out);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Chooses the icon material from the state. Both materials are the same at every call in this
     * class.
     */
    private ItemStack toggleItem(boolean state, Material onMat, Material offMat, String name, List<String> lore, String action) {
        return item(state ? onMat : offMat, name, lore, action);
    }

    /**
     * Returns a new mutable list holding the given lines in order.
     */
    private List<String> lore(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.add(l);
        return out;
    }

    /**
     * One filler stack is reused for every empty slot. The single-space name hides the default
     * item name, and the filler carries no action key.
     */
    private void fillBlanks(Inventory inv) {
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            filler.setItemMeta(meta);
        }
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }
    }

    /**
     * Translates & codes to Minecraft color codes. Null becomes an empty string.
     */
    private String color(String s) {
        if (s == null) return "";
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Underscores become spaces for display. Null shows as "DEFAULT".
     */
    private String prettyProfile(DeathProfileKey key) {
        if (key == null) return "DEFAULT";
        return key.name().replace('_', ' ');
    }

    /**
     * Rounds up: 45 entries give 1 page and 46 give 2. An empty list still reports 1 page, so the
     * label reads "of 1".
     */
    private int pages(int totalEntries) {
        if (totalEntries <= 0) return 1;
        return (int) Math.ceil(totalEntries / (double) ENTRIES_PER_PAGE);
    }

    /**
     * Translates and then strips colors so the lore shows plain text. Newlines become spaces and
     * the result is trimmed. Text longer than 34 characters is cut to its first 34 followed by
     * "...", so a 40-character line keeps 34.
     */
    private String previewLine(String raw) {
        if (raw == null) return "";
        String stripped = ChatColor.stripColor(color(raw));
        if (stripped == null) stripped = "";
        stripped = stripped.replace("\n", " ").trim();
        if (stripped.length() > 34) {
            stripped = stripped.substring(0, 34) + "...";
        }
        return stripped;
    }
}
