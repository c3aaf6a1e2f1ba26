package com.github.branelia.joltjni.vhacd;

/**
 * Java API to the VHACD::FillMode class.
 * <p>
 * Describe how to fill a volume when voxelizing a shape.
 */
public enum FillMode {
    // *************************************************************************
    // values

    /**
     * fill using a flood-fill algorithm
     */
    FloodFill,
    /**
     * fill only those voxels intersected by the surface
     */
    SurfaceOnly,
    /**
     * fill the volume using a raycasting algorithm
     */
    RaycastFill
}
