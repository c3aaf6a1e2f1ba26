/*
 * Stand-in for the Jolt JNI binding: settings for a ball socket between two bodies.
 */
package com.github.branelia.joltjni;

public class PointConstraintSettings extends TwoBodyConstraintSettings {
    public PointConstraintSettings() {
    }

    @Override
    public TwoBodyConstraint create(Body body1, Body body2) {
        return new TwoBodyConstraint(body1, body2);
    }
}
