/*
 * Stand-in for the Jolt JNI binding: a counted reference to a vehicle constraint (plain Java).
 */
package com.github.branelia.joltjni;

public class VehicleConstraintRef extends JoltPhysicsObject {
    private final VehicleConstraint constraint;

    VehicleConstraintRef(VehicleConstraint constraint) {
        this.constraint = constraint;
    }

    public VehicleConstraint getPtr() {
        return constraint;
    }
}
