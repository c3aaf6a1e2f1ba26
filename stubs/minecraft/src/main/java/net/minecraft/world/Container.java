// Stand-in for Minecraft's Container: an inventory (the stand-in's blocks hold none).
package net.minecraft.world;

public interface Container {
}
