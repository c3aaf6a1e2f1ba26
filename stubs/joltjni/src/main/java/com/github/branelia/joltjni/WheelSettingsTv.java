/*
 * Stand-in for the Jolt JNI binding: settings of a wheel on a tracked vehicle: its friction along
 * and across the track (Jolt's defaults), kept as given.
 */
package com.github.branelia.joltjni;

public class WheelSettingsTv extends WheelSettings {
    private float longitudinalFriction = 4f;
    private float lateralFriction = 2f;

    public WheelSettingsTv() {
    }

    public void setLongitudinalFriction(float friction) {
        this.longitudinalFriction = friction;
    }

    public void setLateralFriction(float friction) {
        this.lateralFriction = friction;
    }
}
