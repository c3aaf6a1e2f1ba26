// Stand-in for Minecraft's ChunkPos, as the mod uses it: two column (or chunk) coordinates packed in a long.
package net.minecraft.world.level;

public final class ChunkPos {
    private ChunkPos() {
    }

    public static long pack(int x, int z) {
        return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }
}
