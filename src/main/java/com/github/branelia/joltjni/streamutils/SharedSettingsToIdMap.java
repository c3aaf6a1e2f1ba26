/*
 * Wraps a native map that is empty when created; the constructor pairs its address with a free
 * action for the base class.
 */
package com.github.branelia.joltjni.streamutils;

import com.github.branelia.joltjni.JoltPhysicsObject;

/**
 * Maps shared-settings instances to IDs.
 */
public final class SharedSettingsToIdMap extends JoltPhysicsObject {
    // *************************************************************************
    // constructors

    /**
     * Create an empty mapping of shared-settings instances to IDs.
     */
    public SharedSettingsToIdMap() {
        long mapVa = createDefault();
        // Capturing mapVa in the lambda means the eventual free call releases exactly the map
        // allocated on the line above.
        setVirtualAddress(mapVa, () -> free(mapVa));
    }
    // *************************************************************************
    // native methods

    native private static long createDefault();

    native private static void free(long mapVa);
}
