// Stand-in for Minecraft's Explosion: a blast with a radius.
package net.minecraft.world.level;

public interface Explosion {
    float radius();
}
