/*
 * Stand-in for the Jolt JNI binding: settings of a wheel on a wheeled vehicle: steering, brakes,
 * spin inertia and tyre friction (Jolt's defaults), kept as given.
 */
package com.github.branelia.joltjni;

public class WheelSettingsWv extends WheelSettings {
    float maxSteerAngle = (float) Math.toRadians(70.0);
    private float maxBrakeTorque = 1500f;
    private float maxHandBrakeTorque = 4000f;
    private float inertia = 0.9f;
    private LinearCurve longitudinalFriction = new LinearCurve();
    private LinearCurve lateralFriction = new LinearCurve();

    public WheelSettingsWv() {
    }

    public void setMaxSteerAngle(float radians) {
        this.maxSteerAngle = radians;
    }

    public void setMaxBrakeTorque(float torque) {
        this.maxBrakeTorque = torque;
    }

    public void setMaxHandBrakeTorque(float torque) {
        this.maxHandBrakeTorque = torque;
    }

    public void setInertia(float inertia) {
        this.inertia = inertia;
    }

    public void setLongitudinalFriction(LinearCurve curve) {
        this.longitudinalFriction = curve;
    }

    public void setLateralFriction(LinearCurve curve) {
        this.lateralFriction = curve;
    }
}
