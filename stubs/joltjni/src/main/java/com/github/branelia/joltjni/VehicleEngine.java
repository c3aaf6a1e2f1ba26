/*
 * Stand-in for the Jolt JNI binding: a running engine, a copy of its settings. Nothing is
 * simulated, so it idles at its minimum rpm (where Jolt starts it).
 */
package com.github.branelia.joltjni;

public class VehicleEngine extends VehicleEngineSettings {
    private final float currentRpm;

    VehicleEngine(VehicleEngineSettings settings) {
        super(settings);
        this.currentRpm = minRpm;
    }

    public float getCurrentRpm() {
        return currentRpm;
    }
}
