/*
 * Stand-in for the Jolt JNI binding: settings for a box, checked as Jolt checks them.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.Vec3Arg;

public class BoxShapeSettings extends ShapeSettings {
    private final Vec3 halfExtents;
    private final float convexRadius;
    private float density = BoxShape.DEFAULT_DENSITY;

    public BoxShapeSettings(Vec3Arg halfExtents, float convexRadius) {
        this.halfExtents = new Vec3(halfExtents.getX(), halfExtents.getY(), halfExtents.getZ());
        this.convexRadius = convexRadius;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    /**
     * A new shape each call; Jolt caches and reuses the first result.
     */
    @Override
    public ShapeResult create() {
        float smallest = Math.min(halfExtents.getX(), Math.min(halfExtents.getY(), halfExtents.getZ()));
        if (convexRadius < 0f || smallest <= convexRadius) {
            return ShapeResult.failed("Invalid convex radius");
        }
        return ShapeResult.of(new BoxShape(halfExtents, convexRadius, density));
    }
}
