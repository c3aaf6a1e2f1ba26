/*
 * Stand-in for the Jolt JNI binding: an engine's torque, rpm range and inertia (Jolt's defaults),
 * kept as given.
 */
package com.github.branelia.joltjni;

public class VehicleEngineSettings {
    float maxTorque = 500f;
    float minRpm = 1000f;
    float maxRpm = 6000f;
    float inertia = 2f;

    VehicleEngineSettings() {
    }

    VehicleEngineSettings(VehicleEngineSettings other) {
        maxTorque = other.maxTorque;
        minRpm = other.minRpm;
        maxRpm = other.maxRpm;
        inertia = other.inertia;
    }

    public void setMaxTorque(float torque) {
        this.maxTorque = torque;
    }

    public void setMaxRpm(float rpm) {
        this.maxRpm = rpm;
    }

    public void setInertia(float inertia) {
        this.inertia = inertia;
    }
}
