/*
 * Holds helicopter tuning values for lift, climb and descent, tilt and banking, speed, attitude
 * and yaw response, input rates and rotor rpm. toArray writes a version header followed by the 15
 * values in declaration order, giving 16 floats. readArray reads that order back and keeps the
 * current value for any slot that is missing or not finite.
 */
package com.brarira.zarith.core.physics;

public final class HelicopterSettings {

    public float maxLift = 2f;
    public float climbSpeed = 5f;
    public float descendSpeed = 4f;
    public float climbResponse = 2f;

    public float maxTilt = 0.35f;
    public float bankAngle = 0.25f;
    public float topSpeed = 30f;
    public float levelRate = 3f;
    public float attitudeResponse = 6f;
    public float yawRate = 1.2f;

    public float spinUpRate = 0.25f;
    public float spinDownRate = 0.1f;
    public float tiltInputRate = 2f;
    public float turnInputRate = 3f;
    public float maxRpm = 400f;

    public static final int ARRAY_VERSION = 1;

    public float[] toArray() {
        return new float[]{
                ARRAY_VERSION,
                maxLift, climbSpeed, descendSpeed, climbResponse,
                maxTilt, bankAngle, topSpeed, levelRate,
                attitudeResponse, yawRate,
                spinUpRate, spinDownRate, tiltInputRate, turnInputRate, maxRpm
        };
    }

    public HelicopterSettings readArray(float[] input) {
        // Input shorter than two floats, or with a header below 1, changes nothing.
        if (input.length >= 2 && !(input[0] < 1f)) {
            // Seeded with the current fields; floats beyond index 15 are ignored, and a short
            // array only updates the leading values.
            float[] values = {
                    maxLift, climbSpeed, descendSpeed, climbResponse,
                    maxTilt, bankAngle, topSpeed, levelRate,
                    attitudeResponse, yawRate,
                    spinUpRate, spinDownRate, tiltInputRate, turnInputRate, maxRpm
            };
            for (int k = 0, i = 1; k < values.length && i < input.length; k++, i++) {
                if (Float.isFinite(input[i])) values[k] = input[i];
            }
            maxLift = values[0]; climbSpeed = values[1]; descendSpeed = values[2]; climbResponse = values[3];
            maxTilt = values[4]; bankAngle = values[5]; topSpeed = values[6]; levelRate = values[7];
            attitudeResponse = values[8]; yawRate = values[9];
            spinUpRate = values[10]; spinDownRate = values[11];
            tiltInputRate = values[12]; turnInputRate = values[13]; maxRpm = values[14];
        }
        return this;
    }
}
