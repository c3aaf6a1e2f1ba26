/*
 * Stand-in for the Jolt JNI binding: settings for a hinge: its axes and motor (Jolt's defaults).
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.Vec3Arg;

public class HingeConstraintSettings extends TwoBodyConstraintSettings {
    private final Vec3 hingeAxis1 = new Vec3(0f, 1f, 0f);
    private final Vec3 hingeAxis2 = new Vec3(0f, 1f, 0f);
    private final Vec3 normalAxis1 = new Vec3(1f, 0f, 0f);
    private final Vec3 normalAxis2 = new Vec3(1f, 0f, 0f);
    private final MotorSettings motorSettings = new MotorSettings();

    public HingeConstraintSettings() {
    }

    public void setHingeAxis1(Vec3Arg axis) {
        hingeAxis1.set(axis.getX(), axis.getY(), axis.getZ());
    }

    public void setHingeAxis2(Vec3Arg axis) {
        hingeAxis2.set(axis.getX(), axis.getY(), axis.getZ());
    }

    public void setNormalAxis1(Vec3Arg axis) {
        normalAxis1.set(axis.getX(), axis.getY(), axis.getZ());
    }

    public void setNormalAxis2(Vec3Arg axis) {
        normalAxis2.set(axis.getX(), axis.getY(), axis.getZ());
    }

    /** The motor settings, edited in place. */
    public MotorSettings getMotorSettings() {
        return motorSettings;
    }

    /**
     * Builds the hinge from the bodies alone, ignoring the axes and motor settings, which Jolt
     * uses to set it up.
     */
    @Override
    public HingeConstraint create(Body body1, Body body2) {
        return new HingeConstraint(body1, body2);
    }
}
