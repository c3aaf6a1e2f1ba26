/*
 * Stand-in for the Jolt JNI binding: settings of a motorcycle's controller: a wheeled controller
 * plus the maximum lean angle (Jolt's default 45 degrees).
 */
package com.github.branelia.joltjni;

public class MotorcycleControllerSettings extends WheeledVehicleControllerSettings {
    float maxLeanAngle = (float) Math.toRadians(45.0);

    public MotorcycleControllerSettings() {
    }

    public void setMaxLeanAngle(float radians) {
        this.maxLeanAngle = radians;
    }

    @Override
    VehicleController construct() {
        return new MotorcycleController(this);
    }
}
