/*
 * Stand-in for the Jolt JNI binding: a vehicle's wheel at run time. There are no wheel casts here,
 * so a wheel never has ground contact, its suspension stays fully extended and it does not roll.
 */
package com.github.branelia.joltjni;

public class Wheel {
    final WheelSettings settings;
    /** Jolt starts, and keeps without contact, the suspension at its maximum length. */
    private final float suspensionLength;

    Wheel(WheelSettings settings) {
        this.settings = settings;
        this.suspensionLength = settings.getSuspensionMaxLength();
    }

    public boolean hasContact() {
        return false;
    }

    public float getSuspensionLength() {
        return suspensionLength;
    }

    /** Steering angle about the steering axis, radians; a tracked vehicle's wheels do not steer. */
    public float getSteerAngle() {
        return 0f;
    }

    /** Rotation about the axle, radians: a wheel without contact or drive simulation does not turn. */
    public float getRotationAngle() {
        return 0f;
    }
}
