/*
 * Stand-in for the Jolt JNI binding: a counted reference to a two-body constraint (plain Java).
 */
package com.github.branelia.joltjni;

public class TwoBodyConstraintRef extends JoltPhysicsObject {
    private final TwoBodyConstraint constraint;

    TwoBodyConstraintRef(TwoBodyConstraint constraint) {
        this.constraint = constraint;
    }

    public TwoBodyConstraint getPtr() {
        return constraint;
    }
}
