/*
 * Stand-in for the Jolt JNI binding: the base of controller settings: the engine and gearbox a
 * controller is built with.
 */
package com.github.branelia.joltjni;

public abstract class VehicleControllerSettings {
    private final VehicleEngineSettings engine = new VehicleEngineSettings();
    private final VehicleTransmissionSettings transmission = new VehicleTransmissionSettings();

    VehicleControllerSettings() {
    }

    /** The engine settings, edited in place. */
    public VehicleEngineSettings getEngine() {
        return engine;
    }

    /** The gearbox settings, edited in place. */
    public VehicleTransmissionSettings getTransmission() {
        return transmission;
    }

    /** A new controller from these settings, as a vehicle constraint is built. */
    abstract VehicleController construct();
}
