/*
 * Stand-in for the Jolt JNI binding: a constraint between two bodies, kept but not solved.
 */
package com.github.branelia.joltjni;

public class TwoBodyConstraint extends Constraint {
    private final Body body1;
    private final Body body2;

    TwoBodyConstraint(Body body1, Body body2) {
        this.body1 = body1;
        this.body2 = body2;
    }

    public TwoBodyConstraintRef toRef() {
        return new TwoBodyConstraintRef(this);
    }
}
