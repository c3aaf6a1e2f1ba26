/*
 * Stand-in for the Jolt JNI binding: a counted reference to a cylinder-cast collision tester.
 */
package com.github.branelia.joltjni;

public class VehicleCollisionTesterCastCylinderRef extends JoltPhysicsObject {
    private final VehicleCollisionTesterCastCylinder tester;

    VehicleCollisionTesterCastCylinderRef(VehicleCollisionTesterCastCylinder tester) {
        this.tester = tester;
    }
}
