/*
 * Stand-in for the Jolt JNI binding: an anti-roll bar between two wheels (Jolt's defaults), stored;
 * setters chain.
 */
package com.github.branelia.joltjni;

public class VehicleAntiRollBar {
    private int leftWheel;
    private int rightWheel = 1;
    private float stiffness = 1000f;

    VehicleAntiRollBar() {
    }

    public VehicleAntiRollBar setLeftWheel(int wheelIndex) {
        this.leftWheel = wheelIndex;
        return this;
    }

    public VehicleAntiRollBar setRightWheel(int wheelIndex) {
        this.rightWheel = wheelIndex;
        return this;
    }

    public VehicleAntiRollBar setStiffness(float stiffness) {
        this.stiffness = stiffness;
        return this;
    }
}
