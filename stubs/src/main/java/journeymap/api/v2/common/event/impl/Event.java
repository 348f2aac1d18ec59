// Stand-in for JourneyMap: one event's subscribers (one per mod id); the host fires the event to each of them in subscription order.
package journeymap.api.v2.common.event.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Event<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger("JourneyMap");
    private final String name;
    private final Map<String, Consumer<T>> subscribers = new LinkedHashMap<>();

    public Event(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** Subscribes the mod's listener, replacing any listener the mod had subscribed before. */
    public synchronized void subscribe(String modId, Consumer<T> listener) {
        subscribers.put(modId, listener);
    }

    public synchronized List<String> getSubscriberModIds() {
        return List.copyOf(subscribers.keySet());
    }

    /** Hands the event to every subscriber; one that throws is logged and does not keep it from the others. */
    public T fire(T event) {
        Map<String, Consumer<T>> listeners;
        synchronized (this) {
            listeners = new LinkedHashMap<>(subscribers);
        }
        listeners.forEach((modId, listener) -> {
            try {
                listener.accept(event);
            } catch (RuntimeException e) {
                LOGGER.error("JourneyMap: subscriber {} of {} failed", modId, name, e);
            }
        });
        return event;
    }

    @Override
    public String toString() { return "Event[" + name + ", subscribers=" + getSubscriberModIds() + "]"; }
}
