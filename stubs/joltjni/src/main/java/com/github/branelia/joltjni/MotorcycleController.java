/*
 * Stand-in for the Jolt JNI binding: a motorcycle's controller: a wheeled controller with a lean
 * controller that can be switched off (stored; nothing leans here).
 */
package com.github.branelia.joltjni;

public class MotorcycleController extends WheeledVehicleController {
    private final float maxLeanAngle;
    private boolean leanControllerEnabled = true;

    MotorcycleController(MotorcycleControllerSettings settings) {
        super(settings);
        this.maxLeanAngle = settings.maxLeanAngle;
    }

    public void enableLeanController(boolean enable) {
        this.leanControllerEnabled = enable;
    }
}
