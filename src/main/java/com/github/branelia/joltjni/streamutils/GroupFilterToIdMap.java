/*
 * Allocates an empty native map in the constructor and ties its release to this wrapper, which
 * adds no accessors of its own.
 */
package com.github.branelia.joltjni.streamutils;

import com.github.branelia.joltjni.JoltPhysicsObject;

/**
 * Maps sub-shapes to group IDs.
 */
public final class GroupFilterToIdMap extends JoltPhysicsObject {
    // *************************************************************************
    // constructors

    /**
     * Compute a mapping of sub-shapes to group IDs.
     * <p>
     * The mapping is empty initially.
     */
    public GroupFilterToIdMap() {
        long mapVa = createDefault();
        // The lambda captures this wrapper's own address, so the base class can later release
        // exactly the instance created above.
        setVirtualAddress(mapVa, () -> free(mapVa));
    }
    // *************************************************************************
    // native methods

    native private static long createDefault();

    native private static void free(long mapVa);
}
