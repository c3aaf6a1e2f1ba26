/*
 * Stand-in for the Jolt JNI binding: settings of a wheeled vehicle's controller: engine, gearbox
 * and differentials, kept as given.
 */
package com.github.branelia.joltjni;

import java.util.ArrayList;
import java.util.List;

public class WheeledVehicleControllerSettings extends VehicleControllerSettings {
    private final List<VehicleDifferentialSettings> differentials = new ArrayList<>();
    private float differentialLimitedSlipRatio = 1.4f;

    public WheeledVehicleControllerSettings() {
    }

    /** Grows or shrinks the differential list; existing ones are kept. */
    public void setNumDifferentials(int count) {
        while (differentials.size() > count) {
            differentials.remove(differentials.size() - 1);
        }
        while (differentials.size() < count) {
            differentials.add(new VehicleDifferentialSettings());
        }
    }

    /** The differential at an index, edited in place. */
    public VehicleDifferentialSettings getDifferential(int index) {
        return differentials.get(index);
    }

    public void setDifferentialLimitedSlipRatio(float ratio) {
        this.differentialLimitedSlipRatio = ratio;
    }

    @Override
    VehicleController construct() {
        return new WheeledVehicleController(this);
    }
}
