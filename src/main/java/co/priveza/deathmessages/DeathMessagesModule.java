/*
 * Wires a death-message feature into a host Bukkit plugin. It keeps a merged view of a base YAML
 * file plus an overrides file and builds settings, a message repository, a last-attacker tracker
 * and a message builder from that view. Damage and death listeners are registered around those
 * objects. reload() is the central step: enable() runs it before hooking up the command, and the
 * reload subcommand runs it again, so every reload replaces all derived objects and listeners
 * together. A PlaceholderAPI feed expansion follows the feed setting on each reload and is dropped
 * on disable. One admin-gated command offers GUI, reload, status, test and help.
 */
package co.priveza.deathmessages;

import co.priveza.deathmessages.feed.DeathFeedService;
import co.priveza.deathmessages.feed.DeathPlusFeedExpansion;
import co.priveza.deathmessages.listener.DamageListener;
import co.priveza.deathmessages.listener.DeathListener;
import co.priveza.deathmessages.model.BroadcastMode;
import co.priveza.deathmessages.service.DeathMessageBuilder;
import co.priveza.deathmessages.service.LastAttackerTracker;
import co.priveza.deathmessages.service.MessageRepository;
import co.priveza.deathmessages.service.Settings;
import co.priveza.deathmessages.util.Text;
import co.priveza.deathplus.DeathPlusPlugin;
import co.priveza.deathplus.util.Chat;
import co.priveza.deathplus.util.RichPrefix;
import co.priveza.deathplus.util.YamlConfigOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * DeathMessages (DeathPlus module).
 * <p>
 * A small wrapper that provides:
 * - death-messages.yml config management + overrides
 * - /deathmessages admin command
 * - Death Messages GUI integration (interactive settings menu)
 */
public final class DeathMessagesModule implements CommandExecutor, TabCompleter {

    /**
     * Host plugin, used for logging, the data folder, command lookup and listener registration.
     */
    private final JavaPlugin owner;
    /**
     * Base config file, handed to the overlay at construction and not read directly by this class
     * afterwards.
     */
    private final File configFile;

    /**
     * Current merged view, replaced by reload, setOverride and clearOverrideSection; only
     * reloadInternals turns it into live settings.
     */
    private FileConfiguration config;
    private final YamlConfigOverlay overlay;

    /**
     * These four are rebuilt together by reloadInternals and stay null until the first reload, so
     * enable() must run before commands or status use them.
     */
    private Settings settings;
    private MessageRepository repo;
    private LastAttackerTracker tracker;
    private DeathMessageBuilder builder;
    /**
     * Lives for the whole module: reloads only reconfigure it, and disable() clears it.
     */
    private final DeathFeedService feedService = new DeathFeedService();
    /**
     * Held as Object and unregistered by reflection; null means no expansion is registered, which
     * the status output reports as placeholders=off.
     */
    private Object feedExpansion;

    // Listener instances (re-registered on reload so settings/repo updates apply)
    private DamageListener damageListener;
    private DeathListener deathListener;

    public DeathMessagesModule(JavaPlugin owner, File configFile, FileConfiguration initialConfig) {
        this.owner = owner;
        this.configFile = configFile;
        // A null initial config becomes an empty YAML config, so getConfig() has a value even
        // before the first reload.
        this.config = (initialConfig == null) ? new YamlConfiguration() : initialConfig;

        // Overrides live beside the plugin's other data, separate from configFile, so deleting
        // them leaves the base file untouched.
        File overrides = new File(owner.getDataFolder(), "death-messages-overrides.yml");
        String header = "# DeathPlus - DeathMessages Overrides\n"
                + "# Author: " + "ExampleDev" + " | " + "plugins.example" + "\n"
                + "#\n"
                + "# This file is written by in-game tools (GUI).\n"
                + "# Your documented defaults stay in death-messages.yml.\n"
                + "#\n"
                + "# To reset everything back to defaults, delete this file.\n\n";

        // The overlay receives both files and the header text and is the single source for the
        // merged config.
        this.overlay = new YamlConfigOverlay(owner, configFile, overrides, header);
    }

    /**
     * reload() runs first because the log line at the end reads settings, which is null until
     * then.
     */
    public void enable() {
        // load internals + register listeners
        reload();

        // register command
        PluginCommand cmd = owner.getCommand("deathmessages");
        // A missing command entry only logs a warning; listeners registered by reload() stay
        // active.
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        } else {
            owner.getLogger().warning("Command 'deathmessages' is missing from plugin.yml");
        }

        owner.getLogger().info("[DeathMessages] Enabled (delivery=" + settings.deliveryMode + ", broadcast=" + settings.broadcastMode + ", delayTicks=" + settings.sendDelayTicks + ")");
    }

    /**
     * Listener fields are nulled after unregistering so a later reload starts without stale
     * handlers.
     */
    public void disable() {
        if (damageListener != null) {
            HandlerList.unregisterAll(damageListener);
            damageListener = null;
        }
        if (deathListener != null) {
            HandlerList.unregisterAll(deathListener);
            deathListener = null;
        }

        unregisterPlaceholderExpansion();
        feedService.clear();
        overlay.shutdown();
    }

    /**
     * Disk is re-read before merging, so edits made to either file by hand take effect; the
     * expansion is registered or removed on every call to match the current feed setting.
     */
    public void reload() {
        // Re-read the config file and overrides, then re-register listeners with the new objects.
        overlay.reloadFromDisk();
        this.config = overlay.merged();
        // Always re-registers listeners here, because the old ones hold the previous settings and
        // builder.
        reloadInternals(true);
        if (settings.mythicHudFeedEnabled) {
            tryRegisterPlaceholderExpansion();
        } else {
            unregisterPlaceholderExpansion();
        }
    }

    /**
     * Writes overrides immediately, unlike saveOverridesSoon, which passes a tick delay to the
     * overlay.
     */
    public void save() {
        overlay.saveOverridesNowSafe();
    }

    public void saveOverridesSoon(long delayTicks) {
        overlay.saveOverridesSoon(delayTicks);
    }

    /**
     * Only the merged config is refreshed; settings, builder and listeners keep old values until
     * the next reload().
     */
    public void setOverride(String path, Object value) {
        overlay.setOverride(path, value);
        this.config = overlay.merged();
    }

    public void clearOverrideSection(String path) {
        overlay.clearSection(path);
        this.config = overlay.merged();
    }

    public File overridesFile() {
        return overlay.overrideFile();
    }

    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Order matters: settings is built first because the tracker, builder, feed service and
     * listeners all take it, and the builder also needs repo and tracker. Old listeners are
     * unregistered before new ones are registered so no event is handled twice.
     */
    private void reloadInternals(boolean reRegisterListeners) {
        this.settings = Settings.load(config);
        this.repo = new MessageRepository(config);
        this.tracker = new LastAttackerTracker(settings);
        this.builder = new DeathMessageBuilder(repo, settings, tracker);
        feedService.configure(settings);

        if (reRegisterListeners) {
            if (damageListener != null) HandlerList.unregisterAll(damageListener);
            if (deathListener != null) HandlerList.unregisterAll(deathListener);

            damageListener = new DamageListener(tracker, settings);
            deathListener = new DeathListener(owner, settings, builder, tracker, feedService);
            owner.getServer().getPluginManager().registerEvents(damageListener, owner);
            owner.getServer().getPluginManager().registerEvents(deathListener, owner);
        }
    }

    /**
     * Safe to call repeatedly: an existing expansion or a disabled feed returns early, so reload()
     * never registers a second copy.
     */
    private void tryRegisterPlaceholderExpansion() {
        if (feedExpansion != null) {
            return;
        }
        if (!settings.mythicHudFeedEnabled) {
            return;
        }
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            owner.getLogger().warning("[DeathMessages] MythicHUD feed is enabled, but PlaceholderAPI is not installed. Feed placeholders are disabled.");
            return;
        }
        try {
            DeathPlusFeedExpansion expansion = new DeathPlusFeedExpansion(owner, feedService);
            // On a false result feedExpansion stays null, so the next reload() tries again.
            if (expansion.register()) {
                feedExpansion = expansion;
                owner.getLogger().info("[DeathMessages] Registered PlaceholderAPI feed placeholders.");
            } else {
                owner.getLogger().warning("[DeathMessages] PlaceholderAPI feed placeholders could not be registered.");
            }
        } catch (NoClassDefFoundError err) {
            owner.getLogger().warning("[DeathMessages] PlaceholderAPI classes are unavailable. Feed placeholders are disabled.");
        } catch (Throwable t) {
            owner.getLogger().warning("[DeathMessages] Failed to register PlaceholderAPI feed placeholders: " + t.getMessage());
        }
    }

    /**
     * Any failure during the reflective unregister is swallowed, and the field is cleared
     * regardless so a later reload can register afresh.
     */
    private void unregisterPlaceholderExpansion() {
        if (feedExpansion == null) {
            return;
        }
        try {
            feedExpansion.getClass().getMethod("unregister").invoke(feedExpansion);
        } catch (Throwable ignored) {
            // ignore
        }
        feedExpansion = null;
    }

    // ==========================
    // Command handling
    // ==========================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before every subcommand, help included, so non-admins see
        // only the no-permission reply.
        if (!hasAdmin(sender)) {
            Chat.noPermission(sender,owner);
            return true;
        }

        // With no arguments, players get the GUI and console senders get help, since only players
        // can open an inventory.
        if (args.length == 0) {
            if (sender instanceof Player p) {
                openGui(p);
            } else {
                sendHelp(sender, label);
            }
            return true;
        }

        // Lower-casing makes subcommands case-insensitive, e.g. "RELOAD" matches "reload".
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "help" -> {
                sendHelp(sender, label);
                return true;
            }

            case "gui" -> {
                if (sender instanceof Player p) {
                    openGui(p);
                    return true;
                }
                Chat.onlyPlayers(sender,owner);
                return true;
            }

            case "reload" -> {
                reload();
                Chat.send(sender,owner, "&aReloaded &fdeath-messages.yml &a(and overrides).");
                return true;
            }

            case "status" -> {
                sendStatus(sender);
                return true;
            }

            case "test" -> {
                // A player sender always tests as themselves and any second argument is ignored;
                // console needs an exact online name, and an offline name gives null and the usage
                // text.
                Player victim = null;

                if (sender instanceof Player p) {
                    victim = p;
                } else if (args.length >= 2) {
                    victim = Bukkit.getPlayerExact(args[1]);
                }

                if (victim == null) {
                    Chat.send(sender,owner, "&cUsage: &f/" + label + " test <player>&c (console)\n&7Tip: players can just run &f/" + label + " test");
                    return true;
                }

                sendTest(sender, victim);
                return true;
            }

            default -> {
                sendHelp(sender, label);
                return true;
            }
        }
    }

    /**
     * Open the DeathPlus settings GUI focused on DeathMessages.
     */
    private void openGui(Player player) {
        // The GUI opens only when the host is the expected plugin type and its GUI object exists;
        // otherwise the player gets a chat notice.
        if (owner instanceof DeathPlusPlugin deathPlus && deathPlus.gui() != null) {
            deathPlus.gui().openMessages(player);
            return;
        }
        Chat.send(player,owner, "&cGUI is unavailable on this server.");
    }

    /**
     * Any one of the four permission nodes grants access.
     */
    private boolean hasAdmin(CommandSender sender) {
        return sender.hasPermission("deathplus.admin")
                || sender.hasPermission("deathsuite.admin")
                || sender.hasPermission("deathsuite.messages.admin")
                || sender.hasPermission("priveza.deathmessages.admin");
    }

    private void sendHelp(CommandSender sender, String label) {
        Chat.send(sender,owner, "&cDeathMessages &7(DeathPlus module)");

        // Show who wrote this module (from plugin.yml).
        String authors = owner.getDescription().getAuthors().isEmpty()
                ? "ExampleDev"
                : String.join(", ", owner.getDescription().getAuthors());
        // A null or blank website falls back to a fixed default.
        String website = owner.getDescription().getWebsite();
        if (website == null || website.isBlank()) {
            website = "plugins.example";
        }
        website = website.replace("https://", "").replace("http://", "");
        Chat.sendNoPrefix(sender, "&7By &f" + authors + " &8\u2022 &f" + website);
        Chat.sendNoPrefix(sender, "&7Config: &fplugins/DeathPlus/death-messages.yml");
        Chat.sendNoPrefix(sender, "&7In-game changes: &fplugins/DeathPlus/death-messages-overrides.yml");
        // Sent directly rather than through Chat, so the divider line carries no prefix.
        sender.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------------------");

        Chat.sendNoPrefix(sender, "&7Commands:");
        Chat.sendNoPrefix(sender, "&f/" + label + " &7- open the DeathMessages settings GUI");
        Chat.sendNoPrefix(sender, "&f/" + label + " gui &7- open the DeathMessages settings GUI");
        Chat.sendNoPrefix(sender, "&f/" + label + " reload &7- reload death-messages.yml");
        Chat.sendNoPrefix(sender, "&f/" + label + " status &7- show current settings");
        Chat.sendNoPrefix(sender, "&f/" + label + " test &7- broadcast a test message as yourself");
        Chat.sendNoPrefix(sender, "&f/" + label + " test <player> &7- console: test as a specific player");
    }

    private void sendStatus(CommandSender sender) {
        Chat.send(sender,owner, "&7Enabled: " + (settings.enabled ? "&aYES" : "&cNO"));
        Chat.send(sender,owner, "&7Delivery mode: &f" + settings.deliveryMode);
        Chat.send(sender,owner, "&7Send delay: &f" + settings.sendDelayTicks + " &7ticks");
        // The radius is appended only in RADIUS mode, where it matters.
        Chat.send(sender,owner, "&7Broadcast: &f" + settings.broadcastMode + (settings.broadcastMode == BroadcastMode.RADIUS ?
                " &7(radius=&f" + settings.radiusBlocks + "&7)" : ""));
        Chat.send(sender,owner, "&7Suppress vanilla death message: &f" + settings.suppressEventDeathMessage);
        // Integer division truncates, e.g. 4500 ms shows as "4s".
        Chat.send(sender,owner, "&7Last attacker window: &f" + (settings.lastAttackerWindowMillis / 1000L) + "s");
        Chat.send(sender,owner, "&7Debug: " + (settings.debug ? "&aON" : "&cOFF"));
        Chat.send(sender,owner, "&7Parachute rule: " + (settings.parachuteEnabled ? "&aON" : "&cOFF") + " &8(item="
                + (settings.parachuteMaterial == null ? "?" : settings.parachuteMaterial.name())
                + ", minFall=" + settings.parachuteMinFallDistance + ")");
        Chat.send(sender,owner, "&7Duckshot integration: " + (settings.duckshotIntegrationEnabled ? "&aON" : "&cOFF")
                + " &8(custom-keys=" + (settings.duckshotCustomMessagesEnabled ? "on" : "off") + ")");
        Chat.send(sender,owner, "&7VehicleMC integration: " + (settings.vehicleMcIntegrationEnabled ? "&aON" : "&cOFF")
                + " &8(radius=" + settings.vehicleMcAttributionRadiusBlocks
                + ", minSpeed=" + settings.vehicleMcAttributionMinSpeedBlocksPerTick + ")");
        Chat.send(sender,owner, "&7MythicHUD feed: " + (settings.mythicHudFeedEnabled ? "&aON" : "&cOFF")
                + " &8(entries=" + settings.mythicHudFeedMaxEntries
                + ", timeout=" + settings.mythicHudFeedTimeoutSeconds + "s"
                + ", placeholders=" + (feedExpansion == null ? "off" : "on") + ")");

    }

    /**
     * Builds a simple prefix + name + suffix line instead of going through the message builder,
     * then delivers it with the same broadcast modes real deaths use.
     */
    private void sendTest(CommandSender sender, Player victim) {
        String prefix = Chat.prefix(owner);
        String suffix = repo.getString("death-messages.suffix", "");
        String victimName = victim.getName();
        if (settings.useDisplayNames) {
            victimName = victim.getDisplayName();
        }
        String msg = Text.color(prefix + victimName + " died (test)" + suffix);

        BroadcastMode mode = settings.broadcastMode;
        // A null world falls back to global delivery, since the WORLD and RADIUS branches need the
        // victim's world.
        if (mode == BroadcastMode.GLOBAL || victim.getWorld() == null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                sendRich(p, msg);
            }
            Chat.send(sender,owner, "&7Sent test message &8(GLOBAL)&7.");
            return;
        }

        if (mode == BroadcastMode.WORLD) {
            for (Player p : victim.getWorld().getPlayers()) {
                sendRich(p, msg);
            }
            Chat.send(sender,owner, "&7Sent test message &8(WORLD)&7.");
            return;
        }

        // radius
        int r = settings.radiusBlocks;
        // Comparing squared distances avoids a square root: with r=50, r2=2500, so a player 40
        // blocks away (1600) receives it and one 60 away (3600) does not. r <= 0 sends to everyone
        // in the world.
        double r2 = (r <= 0) ? 0.0 : (double) r * (double) r;
        for (Player p : victim.getWorld().getPlayers()) {
            if (r <= 0) {
                sendRich(p, msg);
            } else if (p.getLocation().distanceSquared(victim.getLocation()) <= r2) {
                sendRich(p, msg);
            }
        }
        Chat.send(sender,owner, "&7Sent test message &8(RADIUS=&f" + r + "&8)&7.");
    }

    /**
     * Tries the rich component form with the decorated prefix icon first; any Throwable falls back
     * to the plain legacy string.
     */
    private void sendRich(Player player, String legacyMessage) {
        if (player == null) {
            return;
        }
        try {
            player.spigot().sendMessage(RichPrefix.decorateFirstIcon(legacyMessage,owner));
        } catch (Throwable ignored) {
            player.sendMessage(legacyMessage);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Uses the same permission check as onCommand, so non-admins get no suggestions.
        if (!hasAdmin(sender)) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            return partialMatches(args[0], SUBCOMMANDS);
        }
        // For "test", suggests online player names whose lower-cased form starts with the typed
        // text; an empty token lists every online player.
        if (args.length == 2 && args[0].equalsIgnoreCase("test")) {
            String token = args[1].toLowerCase();
            List<String> out = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (token.isEmpty() || p.getName().toLowerCase().startsWith(token)) {
                    out.add(p.getName());
                }
            }
            return out;
        }
        return Collections.emptyList();
    }

    /**
     * Fixed-size list, declared after the methods that use it; its order is the order suggestions
     * appear in.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "gui",
            "reload",
            "status",
            "test",
            "help"
    );

    /**
     * A null or blank token returns a copy of every option; otherwise matching is a
     * case-insensitive prefix test, e.g. "re" gives ["reload"] and "t" gives ["test"].
     */
    private List<String> partialMatches(String token, List<String> options) {
        if (options == null) {
            return Collections.emptyList();
        }
        if (token == null || token.isBlank()) {
            return new ArrayList<>(options);
        }
        String lower = token.toLowerCase();
        List<String> out = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase().startsWith(lower)) {
                out.add(opt);
            }
        }
        return out;
    }
}
