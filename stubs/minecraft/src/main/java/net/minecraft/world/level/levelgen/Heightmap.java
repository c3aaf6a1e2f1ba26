// Stand-in for Minecraft's Heightmap: which blocks a column's height counts.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    /** MOTION_BLOCKING: blocks that collide or hold a fluid. */
    public enum Types { MOTION_BLOCKING }
}
