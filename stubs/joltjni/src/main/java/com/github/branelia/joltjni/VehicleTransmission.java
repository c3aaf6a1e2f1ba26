/*
 * Stand-in for the Jolt JNI binding: a running gearbox, a copy of its settings. It starts in
 * neutral with the clutch engaged and holds the gear it is set to (no automatic shifting here).
 */
package com.github.branelia.joltjni;

public class VehicleTransmission extends VehicleTransmissionSettings {
    private int currentGear;
    private float clutchFriction = 1f;

    VehicleTransmission(VehicleTransmissionSettings settings) {
        super(settings);
    }

    /** 0 neutral, negative reverse, positive forward. */
    public int getCurrentGear() {
        return currentGear;
    }

    public void set(int gear, float clutchFriction) {
        this.currentGear = gear;
        this.clutchFriction = clutchFriction;
    }
}
