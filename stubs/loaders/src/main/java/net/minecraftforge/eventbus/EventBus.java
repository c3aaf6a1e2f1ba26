// Stand-in for Forge's event bus: post() calls, in priority order, each listener whose event class the event is an
// instance of. Nothing here cancels events, so receiveCancelled changes nothing.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class EventBus implements IEventBus {
    private record Listener(EventPriority priority, Class<?> type, Consumer<? super Event> consumer) {}

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener(priority, eventType, (Consumer<? super Event>) listener));
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    @Override
    public void post(Event event) {
        for (Listener listener : List.copyOf(listeners)) {
            if (listener.type.isInstance(event)) listener.consumer.accept(event);
        }
    }
}
