/*
 * Stand-in for the Jolt JNI binding: a tracked vehicle's controller. It keeps the driver input;
 * its wheels do not steer.
 */
package com.github.branelia.joltjni;

public class TrackedVehicleController extends VehicleController {
    private float forwardInput;
    private float leftRatio = 1f;
    private float rightRatio = 1f;
    private float brakeInput;

    TrackedVehicleController(TrackedVehicleControllerSettings settings) {
        super(settings);
    }

    /** Forward in [-1, 1]; each track's speed ratio in [-1, 1]; brake in [0, 1]. */
    public void setDriverInput(float forward, float leftRatio, float rightRatio, float brake) {
        this.forwardInput = forward;
        this.leftRatio = leftRatio;
        this.rightRatio = rightRatio;
        this.brakeInput = brake;
    }

    @Override
    Wheel constructWheel(WheelSettings settings) {
        return new Wheel(settings);
    }
}
