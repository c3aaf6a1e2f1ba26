/*
 * Stand-in for the Jolt JNI binding: settings for a weld between two bodies.
 */
package com.github.branelia.joltjni;

public class FixedConstraintSettings extends TwoBodyConstraintSettings {
    public FixedConstraintSettings() {
    }

    @Override
    public TwoBodyConstraint create(Body body1, Body body2) {
        return new TwoBodyConstraint(body1, body2);
    }
}
