/*
 * Allocates an empty native map on construction and registers a free action for it; the wrapper
 * adds no methods beyond that.
 */
package com.github.branelia.joltjni.streamutils;

import com.github.branelia.joltjni.JoltPhysicsObject;

/**
 * Maps shared-settings IDs to shared-settings instances.
 */
public final class IdToSharedSettingsMap extends JoltPhysicsObject {
    // *************************************************************************
    // constructors

    /**
     * Create an empty mapping of shared-settings IDs to shared-settings
     * instances.
     */
    public IdToSharedSettingsMap() {
        long mapVa = createDefault();
        // Pairing the new address with free(mapVa) ensures the native map is released through the
        // same address it was created with.
        setVirtualAddress(mapVa, () -> free(mapVa));
    }
    // *************************************************************************
    // native methods

    native private static long createDefault();

    native private static void free(long mapVa);
}
