// Stand-in for Fabric API's server tick events: the host fires END_LEVEL_TICK.invoker().onEndTick(level) after a level's tick.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;

public final class ServerTickEvents {
    public static final Event<EndLevelTick> END_LEVEL_TICK =
            new Event<>(listeners -> level -> listeners.forEach(l -> l.onEndTick(level)));

    public interface EndLevelTick {
        void onEndTick(ServerLevel level);
    }
}
