// Stand-in for NeoForge's server stopped event, posted by the host on NeoForge.EVENT_BUS.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {
}
