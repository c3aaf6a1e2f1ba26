/*
 * Stand-in for the Jolt JNI binding: a wheeled vehicle's controller. It keeps the driver input;
 * its wheels read their steering from it.
 */
package com.github.branelia.joltjni;

public class WheeledVehicleController extends VehicleController {
    private float forwardInput;
    float rightInput;
    private float brakeInput;
    private float handBrakeInput;

    WheeledVehicleController(WheeledVehicleControllerSettings settings) {
        super(settings);
    }

    /** Forward and right in [-1, 1], brake and hand brake in [0, 1]. */
    public void setDriverInput(float forward, float right, float brake, float handBrake) {
        this.forwardInput = forward;
        this.rightInput = right;
        this.brakeInput = brake;
        this.handBrakeInput = handBrake;
    }

    @Override
    Wheel constructWheel(WheelSettings settings) {
        return new WheelWv((WheelSettingsWv) settings, this);
    }
}
