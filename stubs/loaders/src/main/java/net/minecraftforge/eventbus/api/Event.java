// Stand-in for Forge's event base class: what Forge's IEventBus posts.
package net.minecraftforge.eventbus.api;

public class Event {
}
