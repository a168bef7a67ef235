package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Stand-in for the host API: the listeners of one event class, in priority order. */
public final class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    /** One registered @EventHandler method. */
    public record Registration(Listener listener, Method method, Plugin plugin, EventPriority priority,
                               boolean ignoreCancelled) {
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(Registration r) {
        registrations.add(r);
        List<Registration> sorted = new ArrayList<>(registrations);
        sorted.sort(Comparator.comparing(Registration::priority));
        registrations.clear();
        registrations.addAll(sorted);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList h : ALL) h.registrations.removeIf(r -> r.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : ALL) h.registrations.removeIf(r -> r.plugin() == plugin);
    }

    /** Runs each listener in turn; one that throws is logged and the rest still run. */
    public void fire(Event event) {
        for (Registration r : registrations) {
            // A handler for a subclass event shares its parent's list, so it only gets its own kind.
            if (!r.plugin().isEnabled() || !r.method().getParameterTypes()[0].isInstance(event)) continue;
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                Logger.getLogger("").log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
