// Stand-in for Bukkit's PluginManager: the loaded plug-ins and the event bus.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Handlers run LOWEST to MONITOR, in registration order within a priority. A handler receives
 * every event that is an instance of its type; one that ignores cancelled events is skipped once
 * the event is cancelled. A handler's exception is reported and the rest still run.
 */
public class PluginManager {

    private record Registration(Class<?> type, EventPriority priority, boolean ignoreCancelled,
            Listener listener, EventExecutor executor, Plugin plugin) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final BiConsumer<String, Throwable> onError;

    /** onError hears of every handler that threw, with a line naming the event and plug-in. */
    public PluginManager(BiConsumer<String, Throwable> onError) {
        this.onError = onError;
    }

    /** Called by the server as it loads a plug-in. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** The enabled plug-ins, in load order. */
    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Registers every public {@link EventHandler} method of the listener. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            add(new Registration(method.getParameterTypes()[0], handler.priority(), handler.ignoreCancelled(),
                    listener, (l, event) -> {
                        try {
                            method.invoke(l, event);
                        } catch (InvocationTargetException e) {
                            throw e.getCause() instanceof Exception cause ? cause : e;
                        }
                    }, plugin));
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        add(new Registration(type, priority, ignoreCancelled, listener, executor, plugin));
    }

    private synchronized void add(Registration registration) {
        handlers.add(registration);
        // A stable sort keeps registration order within one priority.
        handlers.sort(Comparator.comparing(Registration::priority));
    }

    /** Drops the handlers of a plug-in being disabled. */
    public synchronized void unregisterAll(Plugin plugin) {
        handlers.removeIf(r -> r.plugin() == plugin);
        plugins.values().remove(plugin);
    }

    public void callEvent(Event event) {
        List<Registration> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(handlers);
        }
        for (Registration r : snapshot) {
            if (!r.type().isInstance(event)
                    || (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled())) {
                continue;
            }
            try {
                r.executor().execute(r.listener(), event);
            } catch (Throwable t) {
                onError.accept("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + r.plugin().getName(), t);
            }
        }
    }
}
