/*
 * Wraps a native map created empty in the constructor, passing the base class both its address and
 * how to free it.
 */
package com.github.branelia.joltjni.streamutils;

import com.github.branelia.joltjni.JoltPhysicsObject;

/**
 * Maps shape IDs to shapes.
 */
public final class IdToShapeMap extends JoltPhysicsObject {
    // *************************************************************************
    // constructors

    /**
     * Compute a mapping of shape IDs to shapes.
     * <p>
     * The mapping is empty initially.
     */
    public IdToShapeMap() {
        long mapVa = createDefault();
        // createDefault must run first so the freeing lambda has a real address to capture and
        // later pass to free.
        setVirtualAddress(mapVa, () -> free(mapVa));
    }
    // *************************************************************************
    // native methods

    native private static long createDefault();

    native private static void free(long mapVa);
}
