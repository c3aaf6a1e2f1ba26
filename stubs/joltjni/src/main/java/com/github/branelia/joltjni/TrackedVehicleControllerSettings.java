/*
 * Stand-in for the Jolt JNI binding: settings of a tracked vehicle's controller: engine, gearbox
 * and its two tracks, kept as given.
 */
package com.github.branelia.joltjni;

public class TrackedVehicleControllerSettings extends VehicleControllerSettings {
    private final VehicleTrackSettings[] tracks = {new VehicleTrackSettings(), new VehicleTrackSettings()};

    public TrackedVehicleControllerSettings() {
    }

    /** Track 0 or 1, edited in place. */
    public VehicleTrackSettings getTrack(int index) {
        return tracks[index];
    }

    @Override
    VehicleController construct() {
        return new TrackedVehicleController(this);
    }
}
