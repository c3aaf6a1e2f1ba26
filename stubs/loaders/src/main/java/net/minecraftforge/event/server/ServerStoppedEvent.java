// Stand-in for Forge's server stopped event, posted by the host on MinecraftForge.EVENT_BUS.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStoppedEvent extends Event {
}
