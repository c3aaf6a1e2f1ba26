// Stand-in for Forge's listener priorities: a bus calls its listeners from HIGHEST to LOWEST.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
