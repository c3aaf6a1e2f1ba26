/*
 * Stand-in for the Jolt JNI binding: a constraint motor's torque limits, stored.
 */
package com.github.branelia.joltjni;

public class MotorSettings {
    private float minTorqueLimit = -Float.MAX_VALUE;
    private float maxTorqueLimit = Float.MAX_VALUE;

    MotorSettings() {
    }

    /** Limits the torque to [-limit, limit]. */
    public void setTorqueLimit(float limit) {
        minTorqueLimit = -limit;
        maxTorqueLimit = limit;
    }
}
