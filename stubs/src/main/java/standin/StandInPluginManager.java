package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in server: loads plug-ins the way a server does (plugin.yml, main class, data folder
 * plugins/&lt;name&gt;, commands), enables them in dependency order, and is the event bus.
 */
public final class StandInPluginManager implements PluginManager {
    private static final Logger LOG = Logger.getLogger("");

    private final StandInServer server;
    private final File pluginsFolder;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    StandInPluginManager(StandInServer server, File pluginsFolder) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
    }

    /** Loads a plug-in from a jar or a class folder holding plugin.yml; null (logged) when it can't. */
    public JavaPlugin load(File source) {
        try {
            PluginDescriptionFile desc;
            try (InputStream in = openDescription(source)) {
                if (in == null) throw new InvalidDescriptionException("no plugin.yml in " + source);
                desc = new PluginDescriptionFile(in);
            }
            if (plugins.containsKey(desc.getName().toLowerCase())) {
                LOG.severe("Ambiguous plugin name '" + desc.getName() + "': " + source + " is not loaded");
                return null;
            }
            // Parent-first, as a server's loader: classes already on the class path stay one copy.
            ClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, getClass().getClassLoader());
            JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> commands = new HashMap<>();
            // A server registers these only on enable, with aliases, permission and a plugin:name
            // label; here each goes in at load under its bare name, with only its usage copied.
            for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
                PluginCommand cmd = new PluginCommand(e.getKey(), plugin);
                cmd.setUsage(String.valueOf(e.getValue().getOrDefault("usage", "")));
                commands.put(e.getKey().toLowerCase(), cmd);
                server.registerCommand(cmd);
            }
            // Bukkit puts the data folder in the folder holding the source; here it is always
            // under plugins/, even for an extra source kept elsewhere.
            plugin.init(server, desc, new File(pluginsFolder, desc.getName()), source, commands);
            plugins.put(desc.getName().toLowerCase(), plugin);
            LOG.info("Loaded " + desc.getName() + " v" + desc.getVersion());
            return plugin;
        } catch (Exception | LinkageError e) {
            LOG.log(Level.SEVERE, "Could not load '" + source + "' in folder '" + pluginsFolder + "'", e);
            return null;
        }
    }

    private static InputStream openDescription(File source) throws IOException {
        if (source.isDirectory()) {
            File f = new File(source, "plugin.yml");
            return f.isFile() ? Files.newInputStream(f.toPath()) : null;
        }
        try (JarFile jar = new JarFile(source)) {
            var entry = jar.getEntry("plugin.yml");
            return entry == null ? null : new java.io.ByteArrayInputStream(jar.getInputStream(entry).readAllBytes());
        }
    }

    /** Enables every loaded plug-in after the ones it (soft-)depends on; a missing hard dependency keeps it off. */
    public void enableAll() {
        Set<String> done = new LinkedHashSet<>();
        for (String name : plugins.keySet()) enableInOrder(name, done, new LinkedHashSet<>());
    }

    /**
     * Bukkit settles this order while loading, also honours loadbefore, and skips loading a
     * plug-in missing a hard dependency; here the order comes from depend and softdepend at enable
     * time, and such a plug-in loads but never enables.
     */
    private void enableInOrder(String key, Set<String> done, Set<String> visiting) {
        if (done.contains(key) || !visiting.add(key)) return;
        JavaPlugin p = plugins.get(key);
        List<String> before = new ArrayList<>(p.getDescription().getDepend());
        before.addAll(p.getDescription().getSoftDepend());
        for (String dep : before) if (plugins.containsKey(dep.toLowerCase())) enableInOrder(dep.toLowerCase(), done, visiting);
        done.add(key);
        for (String dep : p.getDescription().getDepend()) {
            if (!isPluginEnabled(dep)) {
                LOG.severe("Could not load '" + p.getName() + "': unknown dependency " + dep);
                return;
            }
        }
        enable(p);
    }

    public void enable(JavaPlugin p) {
        if (p.isEnabled()) return;
        LOG.info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
        try {
            p.setEnabled(true);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + p.getName(), e);
            disable(p);
        }
    }

    public void disable(JavaPlugin p) {
        if (p.isEnabled()) {
            LOG.info("Disabling " + p.getName() + " v" + p.getDescription().getVersion());
            try {
                p.setEnabled(false);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), e);
            }
        }
        // Bukkit cleans up tasks and listeners only for a plug-in that was enabled, and also
        // unregisters its services and messaging channels; here both run even when it was already
        // off.
        server.getScheduler().cancelTasks(p);
        HandlerList.unregisterAll(p);
    }

    /** Disables in the reverse of the load order, as a server does on stop. */
    public void disableAll() {
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) disable(list.get(i));
    }

    @Override
    public Plugin getPlugin(String name) {
        return name == null ? null : plugins.get(name.toLowerCase());
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                LOG.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\"");
                continue;
            }
            m.setAccessible(true);
            handlersFor(m.getParameterTypes()[0]).register(
                    new HandlerList.Registration(listener, m, plugin, eh.priority(), eh.ignoreCancelled()));
        }
    }

    @Override
    public void callEvent(Event event) {
        handlersFor(event.getClass()).fire(event);
    }

    /** The list of the nearest class, from the event's own up, that declares getHandlerList(). */
    private static HandlerList handlersFor(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (!Modifier.isStatic(m.getModifiers())) continue;
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // Keep walking up: a subclass event shares its parent's listeners.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName());
    }
}
