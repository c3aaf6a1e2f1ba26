/*
 * Stand-in for the Jolt JNI binding: what a vehicle constraint is built from: axes, wheels,
 * controller settings and anti-roll bars, kept as given.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.Vec3Arg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VehicleConstraintSettings {
    private final Vec3 up = new Vec3(0f, 1f, 0f);
    private final Vec3 forward = new Vec3(0f, 0f, 1f);
    private float maxPitchRollAngle = (float) Math.PI;
    final List<WheelSettings> wheels = new ArrayList<>();
    VehicleControllerSettings controller;
    private final List<VehicleAntiRollBar> antiRollBars = new ArrayList<>();

    public VehicleConstraintSettings() {
    }

    public void setUp(Vec3Arg up) {
        this.up.set(up.getX(), up.getY(), up.getZ());
    }

    public void setForward(Vec3Arg forward) {
        this.forward.set(forward.getX(), forward.getY(), forward.getZ());
    }

    public void setMaxPitchRollAngle(float radians) {
        this.maxPitchRollAngle = radians;
    }

    public void addWheels(WheelSettings... wheels) {
        Collections.addAll(this.wheels, wheels);
    }

    public void setController(VehicleControllerSettings controller) {
        this.controller = controller;
    }

    /** Grows or shrinks the bar list; existing bars are kept. */
    public void setNumAntiRollBars(int count) {
        while (antiRollBars.size() > count) {
            antiRollBars.remove(antiRollBars.size() - 1);
        }
        while (antiRollBars.size() < count) {
            antiRollBars.add(new VehicleAntiRollBar());
        }
    }

    /** The bar at an index, edited in place. */
    public VehicleAntiRollBar getAntiRollBar(int index) {
        return antiRollBars.get(index);
    }
}
