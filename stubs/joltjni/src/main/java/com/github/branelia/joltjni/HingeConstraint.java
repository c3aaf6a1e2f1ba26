/*
 * Stand-in for the Jolt JNI binding: a hinge, keeping the motor state and target speed it is given
 * (nothing drives it: no constraint solving here).
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.enumerate.EMotorState;

public class HingeConstraint extends TwoBodyConstraint {
    private EMotorState motorState = EMotorState.Off;
    private float targetAngularVelocity;

    HingeConstraint(Body body1, Body body2) {
        super(body1, body2);
    }

    public void setMotorState(EMotorState state) {
        this.motorState = state;
    }

    public void setTargetAngularVelocity(float radiansPerSecond) {
        this.targetAngularVelocity = radiansPerSecond;
    }
}
