/*
 * Stand-in for the Jolt JNI binding: a wheeled vehicle's wheel. Its steering angle is read from the
 * controller's stored input, as Jolt sets it: -rightInput x maxSteerAngle (a right turn reads
 * negative). Without ground contact it slips 0.
 */
package com.github.branelia.joltjni;

public class WheelWv extends Wheel {
    private final WheeledVehicleController controller;

    WheelWv(WheelSettingsWv settings, WheeledVehicleController controller) {
        super(settings);
        this.controller = controller;
    }

    @Override
    public float getSteerAngle() {
        return -controller.rightInput * ((WheelSettingsWv) settings).maxSteerAngle;
    }

    public float getLongitudinalSlip() {
        return 0f;
    }

    public float getLateralSlip() {
        return 0f;
    }
}
