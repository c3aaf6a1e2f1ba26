// Stand-in for Minecraft's player Abilities: creative building and flight.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
    public boolean mayfly;
    public boolean flying;
}
