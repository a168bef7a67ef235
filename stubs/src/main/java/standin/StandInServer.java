package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import standin.world.StandInBossBar;
import standin.world.StandInInventory;
import standin.world.StandInPlayer;
import standin.world.StandInWorld;

/**
 * Stand-in server: one world, the online players, the plug-ins in its plugins/ folder, a scheduler
 * that it ticks, and command dispatch. Not a Minecraft server: it does the host's part that
 * DeathPlus needs, so the plug-in can be run and read.
 */
public final class StandInServer implements Server {
    private static StandInServer current;

    private final File folder;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager;
    private final StandInWorld world = new StandInWorld("world");
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final ConsoleSender console = new ConsoleSender();

    private StandInServer(File folder) {
        this.folder = folder;
        this.pluginManager = new StandInPluginManager(this, new File(folder, "plugins"));
    }

    public static StandInServer get() {
        return current;
    }

    /**
     * Starts a server in the given folder: loads every jar in its plugins/ folder and the extra
     * plug-in sources (jars or class folders holding plugin.yml), then enables them.
     */
    public static StandInServer start(File folder, File... extraPlugins) {
        if (current != null) current.stop();
        setUpLogging();
        StandInServer s = new StandInServer(folder);
        current = s;
        Bukkit.setServer(s);
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        File[] jars = plugins.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) s.pluginManager.load(jar);
        }
        for (File extra : extraPlugins) s.pluginManager.load(extra);
        s.pluginManager.enableAll();
        Logger.getLogger("").info("Done: stand-in server ready in " + folder);
        return s;
    }

    /** Plain one-line log records: "[INFO] [DeathPlus] message". */
    private static void setUpLogging() {
        Logger root = Logger.getLogger("");
        // Only the console handler is replaced; a handler someone else added keeps its records.
        for (Handler h : root.getHandlers()) if (h instanceof ConsoleHandler) root.removeHandler(h);
        ConsoleHandler h = new ConsoleHandler();
        h.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                String line = "[" + r.getLevel() + "] " + formatMessage(r) + System.lineSeparator();
                if (r.getThrown() == null) return line;
                java.io.StringWriter sw = new java.io.StringWriter();
                r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
                return line + sw;
            }
        });
        root.addHandler(h);
    }

    /** As a server: disables the plug-ins in reverse order, then lets the players go, and the next start begins clean. */
    public void stop() {
        pluginManager.disableAll();
        for (StandInPlayer p : new ArrayList<>(online.values())) standin.world.Game.quit(p);
        if (current == this) {
            current = null;
            Bukkit.setServer(null);
        }
    }

    public File folder() { return folder; }
    public StandInWorld world() { return world; }
    public ConsoleSender console() { return console; }
    public StandInScheduler scheduler() { return scheduler; }
    public StandInPluginManager plugins() { return pluginManager; }

    /** Runs n ticks of the scheduler. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick();
    }

    public Collection<StandInPlayer> players() {
        return Collections.unmodifiableCollection(online.values());
    }

    public void addOnline(StandInPlayer p) { online.put(p.getUniqueId(), p); }
    public void removeOnline(StandInPlayer p) { online.remove(p.getUniqueId()); }

    void registerCommand(PluginCommand cmd) {
        // A server's command map also registers a plugin:name label, so a clashing command stays
        // reachable; here a second command of the same name is dropped.
        commands.putIfAbsent(cmd.getName().toLowerCase(), cmd);
    }

    /** Runs a command line ("deathplus status", a leading / allowed) as the sender. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().replaceFirst("^/", "").split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            Logger.getLogger("").log(java.util.logging.Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions for the last word of a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        // A server completes command names while the first word has no space after it; this stub
        // returns an empty list then.
        if (cmd == null || parts.length < 2) return List.of();
        return cmd.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Override public String getVersion() { return "StandIn-1.0 (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players(); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : standin.world.Game.offline(id);
    }

    @Override
    public Entity getEntity(UUID id) {
        if (online.containsKey(id)) return online.get(id);
        for (Entity e : world.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    @Override
    public World getWorld(String name) {
        // A server matches world names regardless of case; here the match is exact.
        return world.getName().equals(name) ? world : null;
    }

    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags are ignored here, while a server applies them to the new bar.
        return new StandInBossBar(title, color, style);
    }
}
