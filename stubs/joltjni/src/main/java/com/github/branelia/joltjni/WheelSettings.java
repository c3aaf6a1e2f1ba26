/*
 * Stand-in for the Jolt JNI binding: the settings every wheel has: placement, size, suspension
 * (Jolt's defaults). Kept as given; the suspension lengths are read back.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.Vec3Arg;

public abstract class WheelSettings {
    private final Vec3 position = new Vec3();
    private final Vec3 suspensionDirection = new Vec3(0f, -1f, 0f);
    private final Vec3 steeringAxis = new Vec3(0f, 1f, 0f);
    private float radius = 0.3f;
    private float width = 0.1f;
    private float suspensionMinLength = 0.3f;
    private float suspensionMaxLength = 0.5f;
    private float suspensionPreloadLength;
    private final SpringSettings suspensionSpring = new SpringSettings().setFrequency(1.5f).setDamping(0.5f);

    WheelSettings() {
    }

    public void setPosition(Vec3Arg position) {
        this.position.set(position.getX(), position.getY(), position.getZ());
    }

    public void setSuspensionDirection(Vec3Arg direction) {
        suspensionDirection.set(direction.getX(), direction.getY(), direction.getZ());
    }

    public void setSteeringAxis(Vec3Arg axis) {
        steeringAxis.set(axis.getX(), axis.getY(), axis.getZ());
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getSuspensionMinLength() {
        return suspensionMinLength;
    }

    public void setSuspensionMinLength(float length) {
        this.suspensionMinLength = length;
    }

    public float getSuspensionMaxLength() {
        return suspensionMaxLength;
    }

    public void setSuspensionMaxLength(float length) {
        this.suspensionMaxLength = length;
    }

    public void setSuspensionPreloadLength(float length) {
        this.suspensionPreloadLength = length;
    }

    /** The suspension spring, edited in place. */
    public SpringSettings getSuspensionSpring() {
        return suspensionSpring;
    }
}
