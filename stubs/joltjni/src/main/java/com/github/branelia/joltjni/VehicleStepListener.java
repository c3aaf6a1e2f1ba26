/*
 * Stand-in for the Jolt JNI binding: the hook through which Jolt steps a vehicle each update. The
 * system keeps it; with no wheel casts or drive-train simulation here it has nothing to run.
 */
package com.github.branelia.joltjni;

public class VehicleStepListener {
    private final VehicleConstraint constraint;

    VehicleStepListener(VehicleConstraint constraint) {
        this.constraint = constraint;
    }
}
