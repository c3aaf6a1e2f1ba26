/*
 * The constructor allocates an empty native map and registers its release; no other behavior is
 * defined here.
 */
package com.github.branelia.joltjni.streamutils;

import com.github.branelia.joltjni.JoltPhysicsObject;

/**
 * Maps shapes to IDs.
 */
public final class ShapeToIdMap extends JoltPhysicsObject {
    // *************************************************************************
    // constructors

    /**
     * Compute a mapping of shapes to IDs.
     * <p>
     * The mapping is empty initially.
     */
    public ShapeToIdMap() {
        long mapVa = createDefault();
        // free receives the very address createDefault returned, tying the native map's lifetime
        // to this wrapper.
        setVirtualAddress(mapVa, () -> free(mapVa));
    }
    // *************************************************************************
    // native methods

    native private static long createDefault();

    native private static void free(long mapVa);
}
