/*
 * Stand-in for the Jolt JNI binding: a gearbox's mode, gear ratios, shift points and clutch
 * (Jolt's defaults), kept as given.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.enumerate.ETransmissionMode;

public class VehicleTransmissionSettings {
    ETransmissionMode mode = ETransmissionMode.Auto;
    float[] gearRatios = {2.66f, 1.78f, 1.3f, 1.0f, 0.74f};
    float[] reverseGearRatios = {-2.90f};
    float switchTime = 0.5f;
    float shiftUpRpm = 4000f;
    float shiftDownRpm = 2000f;
    float clutchStrength = 10f;

    VehicleTransmissionSettings() {
    }

    VehicleTransmissionSettings(VehicleTransmissionSettings other) {
        mode = other.mode;
        gearRatios = other.gearRatios.clone();
        reverseGearRatios = other.reverseGearRatios.clone();
        switchTime = other.switchTime;
        shiftUpRpm = other.shiftUpRpm;
        shiftDownRpm = other.shiftDownRpm;
        clutchStrength = other.clutchStrength;
    }

    public void setMode(ETransmissionMode mode) {
        this.mode = mode;
    }

    public void setGearRatios(float... ratios) {
        this.gearRatios = ratios.clone();
    }

    public void setReverseGearRatios(float... ratios) {
        this.reverseGearRatios = ratios.clone();
    }

    public void setSwitchTime(float seconds) {
        this.switchTime = seconds;
    }

    public void setShiftUpRpm(float rpm) {
        this.shiftUpRpm = rpm;
    }

    public void setShiftDownRpm(float rpm) {
        this.shiftDownRpm = rpm;
    }

    public void setClutchStrength(float strength) {
        this.clutchStrength = strength;
    }
}
