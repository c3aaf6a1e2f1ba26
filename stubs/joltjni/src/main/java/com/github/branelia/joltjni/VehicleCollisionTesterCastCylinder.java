/*
 * Stand-in for the Jolt JNI binding: how a vehicle's wheels find the ground (cylinder casts in an
 * object layer); stored only, as there are no wheel casts here.
 */
package com.github.branelia.joltjni;

public class VehicleCollisionTesterCastCylinder {
    private final int objectLayer;
    private final float convexRadiusFraction;

    public VehicleCollisionTesterCastCylinder(int objectLayer) {
        this(objectLayer, 0.1f);
    }

    public VehicleCollisionTesterCastCylinder(int objectLayer, float convexRadiusFraction) {
        this.objectLayer = objectLayer;
        this.convexRadiusFraction = convexRadiusFraction;
    }

    public VehicleCollisionTesterCastCylinderRef toRef() {
        return new VehicleCollisionTesterCastCylinderRef(this);
    }
}
