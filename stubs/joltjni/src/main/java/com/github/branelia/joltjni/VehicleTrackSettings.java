/*
 * Stand-in for the Jolt JNI binding: one track of a tracked vehicle: its wheels, driven wheel,
 * inertia and ratio (Jolt's defaults), kept as given.
 */
package com.github.branelia.joltjni;

import java.util.ArrayList;
import java.util.List;

public class VehicleTrackSettings {
    private final List<Integer> wheels = new ArrayList<>();
    private int drivenWheel;
    private float inertia = 10f;
    private float differentialRatio = 6f;

    VehicleTrackSettings() {
    }

    public void addWheel(int wheelIndex) {
        wheels.add(wheelIndex);
    }

    public void setDrivenWheel(int wheelIndex) {
        this.drivenWheel = wheelIndex;
    }

    public void setInertia(float inertia) {
        this.inertia = inertia;
    }

    public void setDifferentialRatio(float ratio) {
        this.differentialRatio = ratio;
    }
}
