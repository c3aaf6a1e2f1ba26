/*
 * Each instance owns one native map, empty at construction; the class adds no queries, only
 * allocation and the matching release.
 */
package com.github.branelia.joltjni.streamutils;

import com.github.branelia.joltjni.JoltPhysicsObject;

/**
 * Maps material IDs to materials.
 */
public final class IdToMaterialMap extends JoltPhysicsObject {
    // *************************************************************************
    // constructors

    /**
     * Compute a map of material IDs to materials.
     * <p>
     * The map is empty initially.
     */
    public IdToMaterialMap() {
        long mapVa = createDefault();
        // The address captured by the lambda is the one just allocated, so freeing always targets
        // this wrapper's own map.
        setVirtualAddress(mapVa, () -> free(mapVa));
    }
    // *************************************************************************
    // native methods

    native private static long createDefault();

    native private static void free(long mapVa);
}
