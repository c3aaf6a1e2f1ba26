/*
 * Stand-in for the Jolt JNI binding: the base of vehicle controllers: the running engine and
 * gearbox, copied from the settings.
 */
package com.github.branelia.joltjni;

public abstract class VehicleController {
    private final VehicleEngine engine;
    private final VehicleTransmission transmission;

    VehicleController(VehicleControllerSettings settings) {
        this.engine = new VehicleEngine(settings.getEngine());
        this.transmission = new VehicleTransmission(settings.getTransmission());
    }

    public VehicleEngine getEngine() {
        return engine;
    }

    public VehicleTransmission getTransmission() {
        return transmission;
    }

    /** The run-time wheel for one wheel setting. */
    abstract Wheel constructWheel(WheelSettings settings);
}
