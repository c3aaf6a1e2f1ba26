/*
 * Creates an empty native map when constructed and hands its address to the base class together
 * with a matching free action.
 */
package com.github.branelia.joltjni.streamutils;

import com.github.branelia.joltjni.JoltPhysicsObject;

/**
 * Maps group IDs to sub-shapes.
 */
public final class IdToGroupFilterMap extends JoltPhysicsObject {
    // *************************************************************************
    // constructors

    /**
     * Compute a mapping of group IDs to sub-shapes.
     * <p>
     * The mapping is empty initially.
     */
    public IdToGroupFilterMap() {
        long mapVa = createDefault();
        // Registering free with the captured address lets the base class release exactly this
        // native instance and no other.
        setVirtualAddress(mapVa, () -> free(mapVa));
    }
    // *************************************************************************
    // native methods

    native private static long createDefault();

    native private static void free(long mapVa);
}
