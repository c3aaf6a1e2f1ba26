/*
 * Stand-in for the Jolt JNI binding: settings for a distance range between two points, with an
 * optional soft-limit spring (Jolt's defaults: -1 = the distance as placed).
 */
package com.github.branelia.joltjni;

public class DistanceConstraintSettings extends TwoBodyConstraintSettings {
    private float minDistance = -1f;
    private float maxDistance = -1f;
    private final SpringSettings limitsSpringSettings = new SpringSettings();

    public DistanceConstraintSettings() {
    }

    public void setMinDistance(float distance) {
        this.minDistance = distance;
    }

    public void setMaxDistance(float distance) {
        this.maxDistance = distance;
    }

    /** The spring that softens the limits, edited in place. */
    public SpringSettings getLimitsSpringSettings() {
        return limitsSpringSettings;
    }

    @Override
    public TwoBodyConstraint create(Body body1, Body body2) {
        return new TwoBodyConstraint(body1, body2);
    }
}
