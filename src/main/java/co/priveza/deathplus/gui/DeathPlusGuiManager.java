/*
 * Builds the three pages of the settings menu (main, messages, spectate) as fresh 27-slot
 * inventories and opens them for a player. Each page gets a new DeathPlusGuiHolder tagged with its
 * DeathPlusGuiType, which lets closeAll recognise these menus later. Every clickable icon stores
 * an action string in its persistent data under one shared key, and the same key is handed to the
 * click listener. Page builders only read the current module configs and plugin description;
 * nothing here writes settings. Icons are placed first and fillBlanks runs last, because it only
 * fills slots that are still empty.
 */
package co.priveza.deathplus.gui;

import co.priveza.deathmessages.DeathMessagesModule;
import co.priveza.deathplus.DeathPlusPlugin;
import co.priveza.deathplus.util.ServerInfo;
import co.priveza.deathspectate.DeathSpectateModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Settings GUI for Death+ (in-game config editing).
 *
 * UX:
 *  - root menu with categories
 *  - click icons to toggle / cycle / adjust values
 */
public final class DeathPlusGuiManager {

    /**
     * Three rows of nine, so valid slots are 0 to 26; slot 26 is the bottom-right corner used by
     * the About and Back icons.
     */
    public static final int GUI_SIZE = 27;

    private final DeathPlusPlugin plugin;
    /**
     * A single key named "action" under this plugin's namespace; item() writes every icon's action
     * id under it, and the listener is built with this same instance.
     */
    private final NamespacedKey actionKey;

    public DeathPlusGuiManager(DeathPlusPlugin plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "action");
        // Each construction registers a new listener, which receives this manager and the action
        // key so it can map clicks back to the ids set by item().
        Bukkit.getPluginManager().registerEvents(new DeathPlusGuiListener(plugin, this, actionKey), plugin);
    }

    // -------------------------------------------------------------------------
    // Open menus
    // -------------------------------------------------------------------------

    public void openMain(Player p) {
        // The inventory is rebuilt on every open, so the icons show config values as they are at
        // that moment rather than a cached copy.
        p.openInventory(buildMain(p));
    }

    public void openMessages(Player p) {
        p.openInventory(buildMessages(p));
    }

    public void openSpectate(Player p) {
        p.openInventory(buildSpectate(p));
    }

    /**
     * Walks all online players and closes only the views whose top inventory is held by a
     * DeathPlusGuiHolder, leaving other open inventories alone.
     */
    public void closeAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            Inventory top = p.getOpenInventory().getTopInventory();
            // Skips players with no top inventory before the holder check.
            if (top == null) continue;
            if (top.getHolder() instanceof DeathPlusGuiHolder) {
                p.closeInventory();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Builders
    // -------------------------------------------------------------------------

    Inventory buildMain(Player viewer) {
        // The holder is created first because createInventory needs it, then bound to the result
        // so holder and inventory point at each other.
        DeathPlusGuiHolder holder = new DeathPlusGuiHolder(DeathPlusGuiType.MAIN);
        Inventory inv = Bukkit.createInventory(holder, GUI_SIZE, color("&cDeath+ &8Settings"));
        holder.bind(inv);

        // categories
        DeathSpectateModule ds = plugin.deathSpectate();

        // Slot 11 is row two, column three; together with slot 15 this centres the two category
        // icons in the middle row.
        inv.setItem(11, item(Material.BOOK,
                "&cDeath Messages",
                lore("&7Custom death messages (PVP, mobs, environment).", "", "&fClick&7 to open."),
                "open_messages"));

        // The status line is based on whether plugin.deathSpectate() returned a module, not on any
        // config value.
        inv.setItem(15, item(Material.ENDER_EYE,
                "&cDeath Spectate",
                lore("&7Cinematic post-death spectator camera.",
                        "",
                        "&7Status: " + (ds != null ? "&aEnabled" : "&cDisabled"),
                        "",
                        "&fClick&7 to open."),
                "open_spectate"));

        inv.setItem(22, item(Material.COMMAND_BLOCK,
                "&cReload Configs",
                lore("&7Reloads & reapplies all settings.", "", "&fClick&7 to reload."),
                "reload_all"));

        //  Author / website / version info.
        String ver = plugin.getDescription().getVersion();
        // Authors are joined with ", ", for example two names give "A, B"; an empty author list
        // falls back to a fixed placeholder text.
        String author = plugin.getDescription().getAuthors().isEmpty() ? "PluginAuthor" : String.join(", ", plugin.getDescription().getAuthors());
        String web = plugin.getDescription().getWebsite();
        // A null or blank website in the description is replaced by a fixed fallback so the lore
        // line is never empty.
        if (web == null || web.isBlank()) web = "deathplus.example";

        inv.setItem(26, item(Material.PAPER,
                "&cAbout",
                lore(
                        "&7Version: &f" + ver,
                        "&7Author: &f" + author,
                        "&7Website: &f" + web,
                        "&7Example server: &fdeathplus.example",
                        "&7Minecraft: &f" + ServerInfo.minecraftVersion(),
                        "",
                        "&7Configs: &fplugins/DeathPlus/",
                        "&7Tip: &f/deathplus help"
                ),
                "about"));

        // Runs after all icons are placed, since it only fills slots that getItem reports as null.
        fillBlanks(inv);
        return inv;
    }

    Inventory buildMessages(Player viewer) {
        DeathPlusGuiHolder holder = new DeathPlusGuiHolder(DeathPlusGuiType.MESSAGES);
        // The title's '&' codes are translated by color() before the inventory is created.
        Inventory inv = Bukkit.createInventory(holder, GUI_SIZE, color("&cDeath Messages &8Settings"));
        holder.bind(inv);

        DeathMessagesModule dm = plugin.deathMessages();
        FileConfiguration cfg = dm.getConfig();

        // Every read supplies a default, so a missing key shows the default value without writing
        // it back to the file.
        boolean enabled = cfg.getBoolean("settings.enabled", true);
        // String.valueOf turns a null result into the text "null" rather than passing null into
        // the lore.
        String delivery = String.valueOf(cfg.getString("settings.delivery-mode", "CHAT"));
        String broadcast = String.valueOf(cfg.getString("settings.broadcast-mode", "GLOBAL"));
        int radius = cfg.getInt("settings.radius-blocks", 120);
        int delay = cfg.getInt("settings.send-delay-ticks", 1);

        boolean useDisplay = cfg.getBoolean("settings.use-display-names", true);
        boolean namedMobs = cfg.getBoolean("settings.use-named-mob-messages", true);

        boolean suppressEvent = cfg.getBoolean("settings.suppress-event-death-message", true);
        boolean debug = cfg.getBoolean("settings.debug", false);

        // Long-range projectile fix (for gun/weapon plugins)
        boolean longRangeAsProjectile = cfg.getBoolean("settings.long-range-attacks-count-as-projectiles", true);
        double longRangeThreshold = cfg.getDouble("settings.long-range-projectile-threshold-blocks", 5.0);

        boolean duckshotIntegration = cfg.getBoolean("settings.duckshot-integration-enabled", false);
        boolean duckshotCustomMessages = cfg.getBoolean("settings.duckshot-custom-messages-enabled", false);
        boolean vehicleMcIntegration = cfg.getBoolean("settings.vehiclemc-integration-enabled", false);
        double vehicleMcRadius = cfg.getDouble("settings.vehiclemc-attribution-radius-blocks", 4.0);
        double vehicleMcMinSpeed = cfg.getDouble("settings.vehiclemc-attribution-min-speed-blocks-per-tick", 0.12);

        // toggleItem picks the lime dye when the setting is on and the gray dye when it is off, so
        // the icon itself shows the state.
        inv.setItem(10, toggleItem(enabled, Material.LIME_DYE, Material.GRAY_DYE,
                "&cEnabled",
                lore("&7Turns DeathMessages on/off.", "", "&7Current: " + (enabled ? "&aON" : "&cOFF"), "", "&fClick&7 to toggle."),
                "dm_toggle_enabled"));

        inv.setItem(12, item(Material.WRITABLE_BOOK,
                "&cDelivery Mode",
                lore("&7CHAT / EVENT / BOTH", "", "&7Current: &f" + delivery, "", "&fClick&7 to cycle."),
                "dm_cycle_delivery"));

        // One action id is attached for all click types; the lore lists separate meanings for
        // middle, left, right and shift clicks, so the click kind must be told apart wherever this
        // id is handled.
        inv.setItem(14, item(Material.ENDER_PEARL,
                "&cBroadcast Mode",
                lore("&7GLOBAL / WORLD / RADIUS", "", "&7Current: &f" + broadcast, "&7Radius: &f" + radius + " &7blocks",
                        "", "&fMiddle click&7: cycle mode", "&fLeft click&7: +10 radius", "&fRight click&7: -10 radius",
                        "&fShift+click&7: +/-50"),
                "dm_adjust_broadcast"));

        inv.setItem(16, item(Material.CLOCK,
                "&cSend Delay (ticks)",
                lore("&7Delays sending (helps with teleports).", "", "&7Current: &f" + delay,
                        "", "&fLeft click&7: +1", "&fRight click&7: -1", "&fShift+click&7: +/-5"),
                "dm_adjust_delay"));

        // The same material is used for both states here, so only the "Current" lore line shows
        // whether the option is on.
        inv.setItem(19, toggleItem(useDisplay, Material.NAME_TAG, Material.NAME_TAG,
                "&cUse Display Names",
                lore("&7Use display names for %victim% / %killer%.", "", "&7Current: " + (useDisplay ? "&aON" : "&cOFF"), "", "&fClick&7 to toggle."),
                "dm_toggle_display"));

        inv.setItem(21, toggleItem(namedMobs, Material.ZOMBIE_HEAD, Material.ZOMBIE_HEAD,
                "&cNamed Mob Messages",
                lore("&7Use the named-mob section when mobs have custom names.", "", "&7Current: " + (namedMobs ? "&aON" : "&cOFF"), "", "&fClick&7 to toggle."),
                "dm_toggle_namedmobs"));

        // The icon reflects only the integration flag; the second flag (custom key routing)
        // appears only in the lore, although both share one action id.
        inv.setItem(20, toggleItem(duckshotIntegration, Material.IRON_HORSE_ARMOR, Material.CHAINMAIL_CHESTPLATE,
                "&cDuckshot Integration",
                lore("&7Reads Duckshot weapon metadata", "&7(weapon id/type/name/lore) for messages.", "",
                        "&7Integration: " + (duckshotIntegration ? "&aON" : "&cOFF"),
                        "&7Custom Duckshot keys: " + (duckshotCustomMessages ? "&aON" : "&cOFF"),
                        "",
                        "&fLeft click&7: toggle integration",
                        "&fRight click&7: toggle custom key routing",
                        "&8(death-messages.duckshot.pvp.*)"),
                "dm_toggle_duckshot"));

        // Radius and speed are shown but not editable from this icon; round() formats them to two
        // decimals, e.g. 4.0 becomes "4.00" and 0.12 stays "0.12".
        inv.setItem(22, toggleItem(vehicleMcIntegration, Material.MINECART, Material.CHEST_MINECART,
                "&cVehicleMC Attribution",
                lore("&7Attributes CUSTOM run-over deaths", "&7to nearby moving VehicleMC vehicles.", "",
                        "&7Integration: " + (vehicleMcIntegration ? "&aON" : "&cOFF"),
                        "&7Radius: &f" + round(vehicleMcRadius) + " &7blocks",
                        "&7Min speed: &f" + round(vehicleMcMinSpeed) + " &7blocks/tick",
                        "",
                        "&fClick&7: toggle integration"),
                "dm_toggle_vehiclemc"));

        inv.setItem(23, toggleItem(suppressEvent, Material.BARRIER, Material.BARRIER,
                "&cSuppress Vanilla Death Message",
                lore("&7Clears the built-in death message.", "", "&7Current: " + (suppressEvent ? "&aON" : "&cOFF"), "", "&fClick&7 to toggle."),
                "dm_toggle_suppress"));

        // The threshold is formatted with round(), so the default 5.0 is shown as "5.00".
        inv.setItem(24, toggleItem(longRangeAsProjectile, Material.CROSSBOW, Material.CROSSBOW,
                "&cLong-Range = Projectile",
                lore(
                        "&7Fixes gun/weapon plugins that deal damage",
                        "&7as ENTITY_ATTACK (no Bukkit Projectile).",
                        "",
                        "&7Enabled: " + (longRangeAsProjectile ? "&aON" : "&cOFF"),
                        "&7Threshold: &f" + round(longRangeThreshold) + " &7blocks",
                        "",
                        "&fMiddle click&7: toggle",
                        "&fLeft click&7: +1",
                        "&fRight click&7: -1",
                        "&fShift+click&7: +/-5"
                ),
                "dm_adjust_longrange_projectile"));

        inv.setItem(25, toggleItem(debug, Material.REDSTONE, Material.REDSTONE,
                "&cDebug",
                lore("&7Logs selected keys to console for troubleshooting.", "", "&7Current: " + (debug ? "&aON" : "&cOFF"), "", "&fClick&7 to toggle."),
                "dm_toggle_debug"));

        // Slot 26 holds Back on both sub-pages, in the same corner as About on the main page.
        inv.setItem(26, item(Material.ARROW,
                "&7Back",
                lore("&7Return to Death+ menu."),
                "back_main"));

        fillBlanks(inv);
        return inv;
    }

    Inventory buildSpectate(Player viewer) {
        DeathPlusGuiHolder holder = new DeathPlusGuiHolder(DeathPlusGuiType.SPECTATE);
        Inventory inv = Bukkit.createInventory(holder, GUI_SIZE, color("&cDeath Spectate &8Settings"));
        holder.bind(inv);

        DeathSpectateModule ds = plugin.deathSpectate();
        // A missing module yields a small placeholder page with a "noop" icon and Back, and the
        // early return keeps the later code from calling getConfig on null.
        if (ds == null) {
            inv.setItem(13, item(Material.BARRIER,
                    "&cDeathSpectate is disabled",
                    lore("&7This module failed to start.", "&7Check console for errors.", "", "&7Try: &f/deathplus reload"),
                    "noop"));
            inv.setItem(26, item(Material.ARROW, "&7Back", lore("&7Return to Death+ menu."), "back_main"));
            fillBlanks(inv);
            return inv;
        }

        FileConfiguration cfg = ds.getConfig();
        // Keys here are camelCase paths in the spectate config, unlike the hyphenated keys on the
        // messages page.
        boolean debug = cfg.getBoolean("general.debug", false);

        boolean forceInstant = cfg.getBoolean("respawn.forceInstantRespawn", true);
        boolean bossbar = cfg.getBoolean("ui.bossbar.enabled", true);
        boolean title = cfg.getBoolean("ui.showTitle", true);
        boolean corpseIntegration = cfg.getBoolean("corpseIntegration.enabled", false);
        // The multiplier is displayed through round(), so the default 1.0 reads "1.00".
        double mult = cfg.getDouble("profiles.durationMultiplier", 1.0);

        inv.setItem(10, toggleItem(forceInstant, Material.TOTEM_OF_UNDYING, Material.TOTEM_OF_UNDYING,
                "&cInstant Respawn Flow",
                lore("&7Skips the vanilla respawn screen.", "", "&7Current: " + (forceInstant ? "&aON" : "&cOFF"), "", "&fClick&7 to toggle."),
                "ds_toggle_instant"));

        // A plain item, not a toggle, because it carries no on/off state; the action id alone
        // describes what a click should do.
        inv.setItem(12, item(Material.COMPASS,
                "&cSet Respawn Location",
                lore("&7Writes respawn.spawn.* to your current location.", "", "&fClick&7 to set."),
                "ds_set_spawn"));

        inv.setItem(14, toggleItem(title, Material.PAPER, Material.PAPER,
                "&cDeath Title",
                lore("&7Shows title/subtitle tips on death.", "", "&7Current: " + (title ? "&aON" : "&cOFF"), "", "&fClick&7 to toggle."),
                "ds_toggle_title"));

        inv.setItem(16, toggleItem(bossbar, Material.EXPERIENCE_BOTTLE, Material.EXPERIENCE_BOTTLE,
                "&cRespawn BossBar",
                lore("&7Shows the respawn countdown bar.", "", "&7Current: " + (bossbar ? "&aON" : "&cOFF"), "", "&fClick&7 to toggle."),
                "ds_toggle_bossbar"));

        inv.setItem(19, item(Material.REPEATER,
                "&cProfile Duration Multiplier",
                lore("&7Scales every stage duration.", "", "&7Current: &f" + round(mult),
                        "", "&fLeft click&7: +0.10", "&fRight click&7: -0.10", "&fShift+click&7: +/-0.25"),
                "ds_adjust_multiplier"));

        inv.setItem(21, toggleItem(corpseIntegration, Material.ARMOR_STAND, Material.ARMOR_STAND,
                "&cCorpse Focus &7(Optional)",
                lore("&7If you use a separate corpse plugin:", "&7DeathSpectate can focus the corpse briefly.",
                        "", "&7Current: " + (corpseIntegration ? "&aON" : "&cOFF"), "", "&fClick&7 to toggle."),
                "ds_toggle_corpse"));

        inv.setItem(23, toggleItem(debug, Material.REDSTONE, Material.REDSTONE,
                "&cDebug",
                lore("&7Verbose logging for troubleshooting.", "", "&7Current: " + (debug ? "&aON" : "&cOFF"), "", "&fClick&7 to toggle."),
                "ds_toggle_debug"));
// Slots 24 and 25 open further editors; the lore tells users where those editors save their
// changes.
inv.setItem(24, item(Material.SPYGLASS,
        "&cAnimation Editor",
        lore("&7Edit & preview DeathSpectate camera profiles", "&7in-game (no YAML required).", "",
                "&7Saves changes to:", "&fplugins/DeathPlus/death-spectate-overrides.yml", "",
                "&fClick&7 to open."),
        "ds_open_anim_editor"));

inv.setItem(25, item(Material.WRITABLE_BOOK,
        "&cUI Message Editor",
        lore("&7Edit spectator UI text in-game:", "&7- death titles (title + subtitle)", "&7- bossbar countdown text", "&7- actionbar countdown text",
                "", "&7Saves changes to:", "&fplugins/DeathPlus/death-spectate-overrides.yml", "",
                "&fClick&7 to open."),
        "ds_open_ui_editor"));

// Same Back action as on the other pages, so one handler can return to the main menu from either
// sub-page.
inv.setItem(26, item(Material.ARROW,
        "&7Back",
        lore("&7Return to Death+ menu."),
                "back_main"));

        fillBlanks(inv);
        return inv;
    }

    // -------------------------------------------------------------------------
    // Item helpers
    // -------------------------------------------------------------------------

    ItemStack item(Material mat, String name, List<String> lore, String action) {
        // If getItemMeta returns null the stack is returned bare, with no name, lore or action
        // key, so it would carry no action when clicked.
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(name));
            // A null or empty lore list skips setLore entirely; otherwise each line is
            // colour-translated into a new list.
            if (lore != null && !lore.isEmpty()) {
                List<String> out = new ArrayList<>();
                for (String l : lore) out.add(color(l));
                meta.setLore(out);
            }
            // Hides attribute and enchantment tooltips so only the custom name and lore show on
            // the icon.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
            // Stores the action id as a STRING under actionKey; this is the value the click
            // listener receives to decide what the icon does.
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
            it.setItemMeta(meta);
        }
        return it;
    }

    ItemStack item(Material mat, String name, String action) {
        // List.of() is empty, so the lore branch in the full overload is skipped.
        return item(mat, name, List.of(), action);
    }

    ItemStack toggleItem(boolean on, Material onMat, Material offMat, String name, List<String> lore, String action) {
        // Only the material depends on the state; name, lore and action are passed through
        // unchanged.
        return item(on ? onMat : offMat, name, lore, action);
    }

    /**
     * Returns a new mutable list in argument order; empty strings become blank lore lines used as
     * spacers.
     */
    List<String> lore(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.add(l);
        return out;
    }

    private void fillBlanks(Inventory inv) {
        // The filler pane gets a display name but no action key, so clicks on it carry no action
        // id.
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            // A single space is used as the name so the pane's tooltip shows no readable item
            // name.
            meta.setDisplayName(" ");
            filler.setItemMeta(meta);
        }

        // Walks every slot from 0 to getSize()-1 and fills only the null ones, so icons placed
        // earlier are never replaced.
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }
    }

    private String color(String s) {
        // Null input becomes an empty string so titles and lore never receive null.
        if (s == null) return "";
        // '&' followed by a colour code becomes the section-sign form, e.g. "&cAbout" is displayed
        // as red "About".
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    private String round(double v) {
        // Locale.US forces a dot as the decimal separator whatever the server's default locale is,
        // so 5.0 always shows as "5.00".
        return String.format(Locale.US, "%.2f", v);
    }
}
