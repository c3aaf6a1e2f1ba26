package com.brarira.zarith.core.physics;

/**
 * The physics space's view of the world it collides with: build height
 * bounds, loaded state, per-block change tokens, collision boxes, and
 * surface properties.
 */
public interface TerrainSource {

    /** Lowest y the space must index. */
    int minBuildY();

    /** Upper y bound of the world. */
    int maxBuildY();

    /** Whether the chunk containing this column is loaded. */
    boolean isLoaded(int x, int z);

    /**
     * A token that changes whenever the block at {@code (x, y, z)} changes
     * in a way that could change its shape.
     *
     * @return token, or null for unloaded
     */
    Object stateToken(int x, int y, int z);

    /**
     * Report the collision boxes of the block at the given position.
     *
     * @param sink receives minX, minY, minZ, maxX, maxY, maxZ for each box
     */
    void collisionBoxes(int x, int y, int z, BoxSink sink);

    /** Whether the block is a full solid cube. */
    boolean isFullCube(int x, int y, int z);

    /** Whether the block is soft. Defaults to false. */
    default boolean isSoft(int x, int y, int z) {
        return false;
    }

    /** Surface friction at this block. */
    float friction(int x, int y, int z);

    /** Receives collision boxes. */
    @FunctionalInterface
    interface BoxSink {
        void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
