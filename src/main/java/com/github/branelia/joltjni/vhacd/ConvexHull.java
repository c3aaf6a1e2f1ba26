/*
 * Wraps a native convex hull and copies its points into Java memory. The constructor decides
 * ownership, and only an owning wrapper registers free, so a hull borrowed from another native
 * object is never released here. getPointsAsBuffer sizes a new direct buffer from the point count
 * and lets native code fill it with three floats per point.
 */
package com.github.branelia.joltjni.vhacd;

import com.github.branelia.joltjni.Jolt;
import com.github.branelia.joltjni.JoltPhysicsObject;

import java.nio.FloatBuffer;

/**
 * Java API to the VHACD::ConvexHull class.
 */
public class ConvexHull extends JoltPhysicsObject {
    // *************************************************************************
    // fields

    /**
     * number of axes in the points buffer
     */
    final private static int numAxes = 3;
    // *************************************************************************
    // constructors

    /**
     * Instantiate a ConvexHull wrapper around a native object.
     *
     * @param hullVa the virtual address to assign (not zero)
     * @param ownsInstance true &rarr; invoke {@code free()} upon garbage
     * collection, false &rarr; don't
     */
    ConvexHull(long hullVa, boolean ownsInstance) {
        // A null freeing action leaves the native hull alone when this wrapper is released; pass
        // true only when no other owner will free it.
        Runnable freeingAction = ownsInstance ? () -> free(hullVa) : null;
        setVirtualAddress(hullVa, freeingAction);
    }
    // *************************************************************************
    // new methods exposed

    /**
     * Count the points in this convex hull.
     *
     * @return the number of points
     */
    public int countPoints() {
        return countPoints(va());
    }

    /**
     * Copy the points from the hull to a new direct buffer.
     *
     * @return a new direct {@code FloatBuffer}
     */
    public FloatBuffer getPointsAsBuffer() {
        long hullVa = va();
        int numPoints = countPoints(hullVa);
        // Three floats per point: a hull with 8 points yields a buffer of 24 floats.
        int numFloats = numAxes * numPoints;
        assert numFloats > 0 : numFloats;
        FloatBuffer result = Jolt.newDirectFloatBuffer(numFloats);

        // The count and the copy read the same hull address in two separate native calls, so the
        // buffer size matches only while the hull stays unchanged between them.
        copyPoints(hullVa, result);
        return result;
    }
    // *************************************************************************
    // native methods

    native private static void copyPoints(long hullVa, FloatBuffer points);

    native private static int countPoints(long hullVa);

    native private static void free(long hullVa);
}
