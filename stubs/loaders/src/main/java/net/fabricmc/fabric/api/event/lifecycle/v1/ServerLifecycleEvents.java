// Stand-in for Fabric API's server lifecycle events: the host fires SERVER_STOPPED.invoker().onServerStopped(server).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<ServerStopped> SERVER_STOPPED =
            new Event<>(listeners -> server -> listeners.forEach(l -> l.onServerStopped(server)));

    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
