/*
 * Owns one native map that starts empty; construction allocates it, and the registered action
 * frees that same instance later.
 */
package com.github.branelia.joltjni.streamutils;

import com.github.branelia.joltjni.JoltPhysicsObject;

/**
 * Maps materials to IDs.
 */
public final class MaterialToIdMap extends JoltPhysicsObject {
    // *************************************************************************
    // constructors

    /**
     * Compute a map of materials to IDs.
     * <p>
     * The map is empty initially.
     */
    public MaterialToIdMap() {
        long mapVa = createDefault();
        // The lambda keeps the allocated address, so the base class can free this map without any
        // field in this class.
        setVirtualAddress(mapVa, () -> free(mapVa));
    }
    // *************************************************************************
    // native methods

    native private static long createDefault();

    native private static void free(long mapVa);
}
