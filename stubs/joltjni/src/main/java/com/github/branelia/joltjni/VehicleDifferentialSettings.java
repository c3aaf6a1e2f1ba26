/*
 * Stand-in for the Jolt JNI binding: a differential's wheels, ratios and torque split (Jolt's
 * defaults), kept as given.
 */
package com.github.branelia.joltjni;

public class VehicleDifferentialSettings {
    private int leftWheel = -1;
    private int rightWheel = -1;
    private float differentialRatio = 3.42f;
    private float leftRightSplit = 0.5f;
    private float limitedSlipRatio = 1.4f;
    private float engineTorqueRatio = 1f;

    VehicleDifferentialSettings() {
    }

    public void setLeftWheel(int wheelIndex) {
        this.leftWheel = wheelIndex;
    }

    public void setRightWheel(int wheelIndex) {
        this.rightWheel = wheelIndex;
    }

    public void setDifferentialRatio(float ratio) {
        this.differentialRatio = ratio;
    }

    public void setLeftRightSplit(float split) {
        this.leftRightSplit = split;
    }

    public void setLimitedSlipRatio(float ratio) {
        this.limitedSlipRatio = ratio;
    }

    public void setEngineTorqueRatio(float ratio) {
        this.engineTorqueRatio = ratio;
    }
}
