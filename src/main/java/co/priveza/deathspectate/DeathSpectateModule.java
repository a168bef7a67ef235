/*
 * Connects the death-spectate feature to its host plugin and handles the deathspectate command and
 * its tab completion. Settings come from a defaults file merged with an overrides file, and each
 * setOverride or clearOverrideSection re-merges at once so getConfig returns the new values.
 * enable creates the profile, damage, corpse, title, UI, storage and session components, reloads
 * them, then builds the session manager, the listener and a repeating task that ticks every
 * session once per server tick. disable reverses this: it stops the task, ends locked sessions,
 * and unregisters and shuts down the rest. The per-player spectate bypass is kept only in memory.
 */
package co.priveza.deathspectate;

import co.priveza.deathplus.DeathPlusPlugin;
import co.priveza.deathplus.util.Chat;
import co.priveza.deathplus.util.YamlConfigOverlay;
import co.priveza.deathspectate.config.ProfileManager;
import co.priveza.deathspectate.damage.DamageTracker;
import co.priveza.deathspectate.editor.SpectateAnimationEditor;
import co.priveza.deathspectate.editor.ui.SpectateUiMessageEditor;
import co.priveza.deathspectate.integration.CorpseLocator;
import co.priveza.deathspectate.model.CameraProfile;
import co.priveza.deathspectate.model.DeathProfileKey;
import co.priveza.deathspectate.session.SessionManager;
import co.priveza.deathspectate.storage.DataStore;
import co.priveza.deathspectate.ui.TitlePool;
import co.priveza.deathspectate.ui.UISettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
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
import org.bukkit.scheduler.BukkitTask;

/**
 * One object serves as both executor and tab completer, so both use the same hasAdmin and
 * canUseBypass checks to decide what a sender may run or see suggested.
 */
public final class DeathSpectateModule implements CommandExecutor, TabCompleter {

    /**
     * Suggestions offered to admins for the first argument, in this order. The onCommand switch
     * handles each entry, and isBypassSubcommand catches on, off and toggle before the switch.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("gui", "ui", "editor", "preview", "reload", "status", "on", "off", "toggle", "setspawn", "end", "help");
    /**
     * Only these are suggested to senders who hold a bypass permission but no admin permission;
     * the set matches isBypassSubcommand.
     */
    private static final List<String> BYPASS_SUBCOMMANDS = List.of("on", "off", "toggle");

    private final JavaPlugin owner;
    private final File configFile;

    /**
     * Replaced as a whole on reload, setOverride and clearOverrideSection. A caller that kept an
     * earlier reference keeps reading the old values.
     */
    private FileConfiguration config;
    private final YamlConfigOverlay overlay;
    private ProfileManager profileManager;
    private DamageTracker damageTracker;
    private CorpseLocator corpseLocator;
    private TitlePool titlePool;
    private UISettings uiSettings;
    private DataStore dataStore;
    private SessionManager sessionManager;

    private DeathSpectateListener listener;
    /**
     * A player ID in this set means spectate is OFF for that player, and their deaths skip the
     * cinematic. The set is concurrent and not persisted. disable empties it, so it does not
     * survive a disable.
     */
    private final Set<UUID> spectateBypassPlayers = ConcurrentHashMap.newKeySet();

    private SpectateAnimationEditor editor;
    private SpectateUiMessageEditor uiEditor;

    /**
     * Reset to zero by enable. The task increments it before each tickAll, so the first tick
     * passes 1.
     */
    private long tickCounter = 0L;
    private BukkitTask tickTask;

    public DeathSpectateModule(JavaPlugin owner, File configFile, FileConfiguration initialConfig) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.configFile = Objects.requireNonNull(configFile, "configFile");
        // A null initial config falls back to an empty one. The first reload inside enable
        // replaces it with the merged overlay anyway.
        this.config = initialConfig == null ? new YamlConfiguration() : initialConfig;

        // Overrides sit in the plugin data folder next to the defaults file. The header is passed
        // to the overlay for that file.
        File overrides = new File(owner.getDataFolder(), "death-spectate-overrides.yml");
        String header = "# DeathPlus - DeathSpectate Overrides\n"
                + "# Author: ExampleDev | deathplus.example\n"
                + "#\n"
                + "# This file is written by in-game tools (GUI + Animation Editor).\n"
                + "# Your documented defaults stay in death-spectate.yml.\n"
                + "#\n"
                + "# To reset everything back to defaults, delete this file.\n\n";
        this.overlay = new YamlConfigOverlay(owner, configFile, overrides, header);
    }

    /**
     * The order matters. reload runs after the components it refreshes exist but before
     * sessionManager does, so its session branch is skipped on the first call. The listener and
     * the tick task need sessionManager, so they come last. Returns true in every case.
     */
    public boolean enable() {
        // Register command
        PluginCommand cmd = owner.getCommand("deathspectate");
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        } else {
            // A missing command only logs a warning; the rest of the module still starts without a
            // command handler.
            owner.getLogger().warning("Command 'deathspectate' is missing from plugin.yml");
        }

        profileManager = new ProfileManager(this);
        damageTracker = new DamageTracker();
        corpseLocator = new CorpseLocator(this);
        titlePool = new TitlePool();
        uiSettings = new UISettings();
        dataStore = new DataStore(owner, new File(owner.getDataFolder(), "death-spectate-data.yml"));

        reload();

        sessionManager = new SessionManager(this, profileManager, damageTracker, corpseLocator, titlePool, uiSettings, dataStore);
        listener = new DeathSpectateListener(this, sessionManager, damageTracker);
        Bukkit.getPluginManager().registerEvents(listener, owner);

        editor = new SpectateAnimationEditor(this);
        uiEditor = new SpectateUiMessageEditor(this);

        tickCounter = 0L;
        // Delay 1 and period 1 run the lambda on the server thread every tick, counting ticks
        // since enable for sessionManager.tickAll.
        tickTask = Bukkit.getScheduler().runTaskTimer(owner, () -> {
            tickCounter++;
            sessionManager.tickAll(tickCounter);
        }, 1L, 1L);

        owner.getLogger().info("[DeathSpectate] Enabled.");
        return true;
    }

    /**
     * The tick task is cancelled before any session is ended, so tickAll cannot run against
     * sessions being torn down here.
     */
    public void disable() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }

        // Best-effort cleanup for any locked players
        if (sessionManager != null) {
            // Every online player with a locked session has it ended and is flagged for a forced
            // spawn, the same pair of calls the end subcommand uses.
            for (Player p : Bukkit.getOnlinePlayers()) {
                UUID id = p.getUniqueId();
                if (sessionManager.isLocked(id)) {
                    sessionManager.endSessionNow(id);
                    sessionManager.markForceSpawn(id);
                }
            }
        }

        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }

        if (editor != null) {
            editor.shutdown();
            editor = null;
        }

        if (uiEditor != null) {
            uiEditor.shutdown();
            uiEditor = null;
        }

        // Bypass choices are dropped here, so every player has spectate ON again after the next
        // enable.
        spectateBypassPlayers.clear();

        overlay.shutdown();

        owner.getLogger().info("[DeathSpectate] Disabled.");
    }

    /**
     * Reads both files from disk and rebuilds the merged config first, so each component below
     * reloads from the new values. Each step is skipped while its component is still null, which
     * lets enable call this before sessionManager exists.
     */
    public void reload() {
        overlay.reloadFromDisk();
        this.config = overlay.merged();

        if (dataStore != null) {
            dataStore.reload();
        }

        if (profileManager != null) {
            profileManager.reload();
        }

        if (corpseLocator != null) {
            corpseLocator.reload();
        }

        if (titlePool != null) {
            titlePool.reload(this);
        }

        if (uiSettings != null) {
            uiSettings.reload(this);
        }

        if (sessionManager != null) {
            sessionManager.reloadSettings();
        }
    }

    // --- Overrides helpers ---
    public void saveOverridesSoon(long delayTicks) {
        overlay.saveOverridesSoon(delayTicks);
    }

    public void saveOverridesNow() {
        overlay.saveOverridesNowSafe();
    }

    /**
     * The value is merged into config immediately but is neither written to disk nor pushed to
     * components. setspawn therefore follows its overrides with saveOverridesNow and reload.
     */
    public void setOverride(String path, Object value) {
        overlay.setOverride(path, value);
        this.config = overlay.merged();
    }

    /**
     * Removes every override under the path and re-merges, so the defaults file's values show
     * through again.
     */
    public void clearOverrideSection(String path) {
        overlay.clearSection(path);
        this.config = overlay.merged();
    }

    public File overridesFile() {
        return overlay.overrideFile();
    }

    public JavaPlugin owningPlugin() {
        return owner;
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public SpectateAnimationEditor editor() {
        return editor;
    }

    public SpectateUiMessageEditor uiEditor() {
        return uiEditor;
    }

    public SessionManager sessionManager() {
        return sessionManager;
    }

    /**
     * A null ID yields false, meaning spectate counts as ON.
     */
    public boolean isSpectateBypassEnabled(UUID playerId) {
        return playerId != null && spectateBypassPlayers.contains(playerId);
    }

    /**
     * A null ID is ignored. true adds the player to the set (spectate OFF) and false removes them.
     */
    public void setSpectateBypass(UUID playerId, boolean bypassEnabled) {
        if (playerId == null) {
            return;
        }
        if (bypassEnabled) {
            spectateBypassPlayers.add(playerId);
        } else {
            spectateBypassPlayers.remove(playerId);
        }
    }

    /**
     * Refreshes profiles from the current config without re-reading either file from disk.
     */
    public void reloadProfilesOnly() {
        if (profileManager != null) {
            profileManager.reload();
        }
    }

    /**
     * When no profile manager exists yet, the fallback is a DEFAULT-keyed profile built with
     * false, 20 and an empty list.
     */
    public CameraProfile getCameraProfile(DeathProfileKey key) {
        if (profileManager != null) {
            return profileManager.getProfile(key);
        }
        return new CameraProfile(DeathProfileKey.DEFAULT, false, 20, Collections.emptyList());
    }

    /**
     * With no arguments, an admin player gets the GUI and an admin console gets help. Bypass
     * subcommands are routed before the admin gate so bypass-only holders can reach them;
     * everything else needs admin. Every branch returns true, so Bukkit never prints its own usage
     * text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            if (!hasAdmin(sender)) {
                Chat.noPermission(sender, owner);
                return true;
            }
            if (sender instanceof Player p) {
                openGui(p);
            } else {
                sendHelp(sender, label);
            }
            return true;
        }

        // Lowercased so subcommands match regardless of case.
        String sub = args[0].toLowerCase();

        if (isBypassSubcommand(sub)) {
            return handleBypassSubcommand(sender, label, sub, args);
        }

        if (!hasAdmin(sender)) {
            Chat.noPermission(sender, owner);
            return true;
        }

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
                Chat.onlyPlayers(sender, owner);
                return true;
            }

            case "ui" -> {
                if (sender instanceof Player p) {
                    if (uiEditor == null) {
                        Chat.send(sender, owner, "&cUI editor is not ready yet.");
                        return true;
                    }
                    uiEditor.openMain(p);
                    return true;
                }
                Chat.onlyPlayers(sender, owner);
                return true;
            }

            case "editor" -> {
                if (sender instanceof Player p) {
                    if (editor == null) {
                        Chat.send(sender, owner, "&cEditor is not ready yet.");
                        return true;
                    }

                    // With no second argument, or when fromString with a null fallback yields no
                    // key, the profile selection menu opens instead of a stage list.
                    DeathProfileKey key = null;
                    if (args.length >= 2) {
                        key = DeathProfileKey.fromString(args[1], null);
                    }

                    if (key != null) {
                        editor.openStageList(p, key);
                    } else {
                        editor.openProfileSelect(p);
                    }
                    return true;
                }
                Chat.onlyPlayers(sender, owner);
                return true;
            }

            case "preview" -> {
                if (sender instanceof Player p) {
                    if (editor == null) {
                        Chat.send(sender, owner, "&cPreview is not ready yet.");
                        return true;
                    }

                    // Only "stop" is acted on. Any other or missing second argument just prints
                    // the usage text and a tip.
                    if (args.length >= 2 && args[1].equalsIgnoreCase("stop")) {
                        editor.stopPreview(p);
                        return true;
                    }

                    Chat.send(sender, owner, "&7Usage: &f/" + label + " preview stop");
                    Chat.send(sender, owner, "&7Tip: previews can also be stopped by sneaking.");
                    return true;
                }
                Chat.onlyPlayers(sender, owner);
                return true;
            }

            case "reload" -> {
                reload();
                Chat.send(sender, owner, "&aReloaded &fdeath-spectate.yml &a(and overrides).");
                return true;
            }

            case "status" -> {
                int active = sessionManager == null ? 0 : sessionManager.getActiveCount();
                // Both flags default to true when absent from the merged config, matching what
                // /status reports for an unset file.
                boolean forceInstant = config.getBoolean("respawn.forceInstantRespawn", true);
                boolean bossbar = config.getBoolean("ui.bossbar.enabled", true);
                Chat.send(sender, owner, "&7Active sessions: &f" + active);
                Chat.send(sender, owner, "&7Instant respawn flow: " + (forceInstant ? "&aON" : "&cOFF"));
                Chat.send(sender, owner, "&7Bossbar: " + (bossbar ? "&aON" : "&cOFF"));
                return true;
            }

            case "setspawn" -> {
                if (sender instanceof Player p) {
                    Location loc = p.getLocation();
                    // A location with no world stores the literal name "world". Yaw and pitch are
                    // floats, widened to double before storing. The six overrides are saved at
                    // once and followed by a full reload so components read the new spawn.
                    setOverride("respawn.spawn.world", loc.getWorld() == null ? "world" : loc.getWorld().getName());
                    setOverride("respawn.spawn.x", loc.getX());
                    setOverride("respawn.spawn.y", loc.getY());
                    setOverride("respawn.spawn.z", loc.getZ());
                    setOverride("respawn.spawn.yaw", (double) loc.getYaw());
                    setOverride("respawn.spawn.pitch", (double) loc.getPitch());
                    saveOverridesNow();
                    reload();
                    Chat.send(sender, owner, "&aRespawn location saved. &8(file: death-spectate-overrides.yml)");
                    return true;
                }
                Chat.onlyPlayers(sender, owner);
                return true;
            }

            case "end" -> {
                if (args.length < 2) {
                    Chat.send(sender, owner, "&cUsage: &f/" + label + " end <player>");
                    return true;
                }
                if (sessionManager == null) {
                    Chat.send(sender, owner, "&cSession manager is not ready.");
                    return true;
                }
                // getPlayerExact matches a full online player name only; partial names report not
                // found.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    Chat.send(sender, owner, "&cPlayer not found: &f" + args[1]);
                    return true;
                }

                UUID id = target.getUniqueId();
                // Only locked (active) sessions are ended here. A pending session is left alone,
                // unlike in handleBypassSubcommand.
                if (!sessionManager.isLocked(id)) {
                    Chat.send(sender, owner, "&eThat player is not in a death spectate session.");
                    return true;
                }

                sessionManager.endSessionNow(id);
                sessionManager.markForceSpawn(id);
                Chat.send(sender, owner, "&aEnded death spectate for &f" + target.getName() + "&a.");
                return true;
            }

            default -> {
                sendHelp(sender, label);
                return true;
            }
        }
    }

    private void openGui(Player player) {
        // The GUI exists only when the owner is a DeathPlusPlugin whose gui() is set; any other
        // owner gets the unavailable message.
        if (owner instanceof DeathPlusPlugin deathPlus && deathPlus.gui() != null) {
            deathPlus.gui().openSpectate(player);
            return;
        }
        Chat.send(player, owner, "&cGUI is unavailable on this server.");
    }

    /**
     * Any one of the four permissions grants admin access.
     */
    private boolean hasAdmin(CommandSender sender) {
        return sender.hasPermission("deathplus.admin")
                || sender.hasPermission("deathsuite.admin")
                || sender.hasPermission("deathsuite.spectate.admin")
                || sender.hasPermission("deathspectate.admin");
    }

    /**
     * Admins can always use bypass. Otherwise one of the two bypass permissions is required.
     */
    private boolean canUseBypass(CommandSender sender) {
        return hasAdmin(sender)
                || sender.hasPermission("deathplus.spectate.bypass")
                || sender.hasPermission("deathspectate.bypass");
    }

    private boolean isBypassSubcommand(String sub) {
        return "on".equals(sub) || "off".equals(sub) || "toggle".equals(sub);
    }

    /**
     * Non-admins may change only their own bypass. Giving a player name is refused with a usage
     * line rather than ignored. A console sender must name an online player.
     */
    private boolean handleBypassSubcommand(CommandSender sender, String label, String sub, String[] args) {
        if (!canUseBypass(sender)) {
            Chat.noPermission(sender, owner);
            return true;
        }

        boolean senderIsAdmin = hasAdmin(sender);
        Player target;

        if (args.length >= 2) {
            if (!senderIsAdmin) {
                Chat.send(sender, owner, "&cUsage: &f/" + label + " " + sub);
                return true;
            }

            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                Chat.send(sender, owner, "&cPlayer not found: &f" + args[1]);
                return true;
            }
        } else {
            if (!(sender instanceof Player p)) {
                Chat.send(sender, owner, "&cConsole usage: &f/" + label + " " + sub + " <player>");
                return true;
            }
            target = p;
        }

        UUID targetId = target.getUniqueId();
        // The words describe spectate, which is the inverse of bypass. "off" enables bypass, "on"
        // disables it, and toggle flips the current state. For example, toggle on a player not in
        // the set gives true, so spectate goes OFF.
        boolean bypassEnabled = switch (sub) {
            case "off" -> true;
            case "on" -> false;
            default -> !isSpectateBypassEnabled(targetId);
        };
        setSpectateBypass(targetId, bypassEnabled);

        boolean endedActiveSession = false;
        boolean clearedPendingSession = false;
        // Turning spectate OFF ends both an active locked session and a pending one. Only the
        // active one gets a forced spawn. Turning it ON leaves sessions untouched.
        if (bypassEnabled && sessionManager != null) {
            endedActiveSession = sessionManager.isLocked(targetId);
            clearedPendingSession = sessionManager.hasPending(targetId);

            if (endedActiveSession || clearedPendingSession) {
                sessionManager.endSessionNow(targetId);
            }
            if (endedActiveSession) {
                sessionManager.markForceSpawn(targetId);
            }
        }

        // Displays the spectate state, so bypass true shows as OFF.
        String state = bypassEnabled ? "&cOFF" : "&aON";
        // A sender targeting themselves gets one message. Otherwise both sender and target are
        // told, and both get the OFF explanation below.
        if (sender instanceof Player source && source.getUniqueId().equals(targetId)) {
            Chat.send(sender, owner, "&7DeathSpectate is now " + state + "&7 for you.");
        } else {
            Chat.send(sender, owner, "&7DeathSpectate is now " + state + "&7 for &f" + target.getName() + "&7.");
            Chat.send(target, owner, "&7DeathSpectate is now " + state + "&7 for you.");
        }

        if (bypassEnabled) {
            if (sender instanceof Player source && source.getUniqueId().equals(targetId)) {
                Chat.send(sender, owner, "&7While OFF, your deaths skip the cinematic and respawn immediately.");
            } else {
                Chat.send(sender, owner, "&7While OFF, &f" + target.getName() + "&7 will skip the cinematic and respawn immediately.");
                Chat.send(target, owner, "&7While OFF, your deaths skip the cinematic and respawn immediately.");
            }
        }

        if (endedActiveSession || clearedPendingSession) {
            Chat.send(sender, owner, "&eAny active/pending spectate session for that player was ended.");
        }

        return true;
    }

    private void sendHelp(CommandSender sender, String label) {
        Chat.send(sender, owner, "&cDeathSpectate &7(DeathPlus module)");
        // Falls back to fixed text when plugin.yml lists no authors or no non-blank website. The
        // http(s) scheme is stripped for a shorter chat line.
        String authors = owner.getDescription().getAuthors().isEmpty() ? "ExampleDev" : String.join(", ", owner.getDescription().getAuthors());
        String website = owner.getDescription().getWebsite();
        if (website == null || website.isBlank()) {
            website = "deathplus.example";
        }
        website = website.replace("https://", "").replace("http://", "");
        Chat.sendNoPrefix(sender, "&7By &f" + authors + " &8\u2022 &f" + website);
        Chat.sendNoPrefix(sender, "&7Config: &fplugins/DeathPlus/death-spectate.yml");
        Chat.sendNoPrefix(sender, "&7In-game changes: &fplugins/DeathPlus/death-spectate-overrides.yml");
        // Sent directly, without Chat's prefix, as a divider line.
        sender.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.STRIKETHROUGH + "----------------------------------------");
        Chat.sendNoPrefix(sender, "&7Commands:");
        Chat.sendNoPrefix(sender, "&f/" + label + " &7- open the DeathSpectate settings GUI");
        Chat.sendNoPrefix(sender, "&f/" + label + " gui &7- open the DeathSpectate settings GUI");
        Chat.sendNoPrefix(sender, "&f/" + label + " ui &7- edit title/actionbar/bossbar messages");
        Chat.sendNoPrefix(sender, "&f/" + label + " editor &7- open the in-game animation editor");
        Chat.sendNoPrefix(sender, "&8  - &7Previews close the GUI and give you hotbar tools to tweak stages live.");
        Chat.sendNoPrefix(sender, "&f/" + label + " editor <profile> &7- open a specific profile");
        Chat.sendNoPrefix(sender, "&f/" + label + " reload &7- reload death-spectate.yml");
        Chat.sendNoPrefix(sender, "&f/" + label + " status &7- show current status");
        Chat.sendNoPrefix(sender, "&f/" + label + " off [player] &7- disable spectate for testing");
        Chat.sendNoPrefix(sender, "&f/" + label + " on [player] &7- re-enable spectate");
        Chat.sendNoPrefix(sender, "&f/" + label + " toggle [player] &7- toggle spectate test bypass");
        Chat.sendNoPrefix(sender, "&f/" + label + " setspawn &7- set respawn.spawn.* to your location");
        Chat.sendNoPrefix(sender, "&f/" + label + " end <player> &7- force end a spectate session");
        Chat.sendNoPrefix(sender, "&f/" + label + " preview stop &7- stop an editor preview (failsafe)");
        Chat.sendNoPrefix(sender, "&7Permission: &fdeathplus.admin &7(or &fdeathplus.spectate.bypass &7for on/off/toggle)");
    }

    /**
     * Senders with neither admin nor bypass access get nothing. Otherwise suggestions depend on
     * argument count and first word, and player-name suggestions go only to admins.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean admin = hasAdmin(sender);
        boolean bypassAccess = canUseBypass(sender);
        if (!admin && !bypassAccess) return Collections.emptyList();

        if (args.length == 1) {
            if (!admin) {
                return partialMatches(args[0], BYPASS_SUBCOMMANDS);
            }
            return partialMatches(args[0], SUBCOMMANDS);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("end") && admin) {
            String token = args[1].toLowerCase();
            List<String> out = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // An empty token lists every online player. Otherwise matching is a
                // case-insensitive prefix, so "st" matches "Steve".
                if (token.isEmpty() || p.getName().toLowerCase().startsWith(token)) {
                    out.add(p.getName());
                }
            }
            return out;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("editor") && admin) {
            List<String> keys = new ArrayList<>();
            // Suggests every DeathProfileKey constant by its enum name.
            for (DeathProfileKey k : DeathProfileKey.values()) {
                keys.add(k.name());
            }
            return partialMatches(args[1], keys);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("preview") && admin) {
            return partialMatches(args[1], List.of("stop"));
        }

        // Player names for on, off and toggle are suggested only to admins, because
        // handleBypassSubcommand rejects a name from anyone else.
        if (args.length == 2
                && admin
                && (args[0].equalsIgnoreCase("on")
                || args[0].equalsIgnoreCase("off")
                || args[0].equalsIgnoreCase("toggle"))) {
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
     * Null options give an empty list, and a null or blank token returns a copy of all options.
     * Otherwise matching is a case-insensitive prefix that keeps the options' order and case. For
     * example, "e" against SUBCOMMANDS yields editor and end, and "re" yields only reload.
     */
    private List<String> partialMatches(String token, List<String> options) {
        if (options == null) return Collections.emptyList();
        if (token == null || token.isBlank()) return new ArrayList<>(options);

        String lower = token.toLowerCase();
        List<String> out = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase().startsWith(lower)) out.add(opt);
        }
        return out;
    }
}
