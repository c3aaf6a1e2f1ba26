// Stand-in for Forge's event bus API (not the served NeoForge bus); EventBus is its working implementation.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> listener);

    void post(Event event);
}
