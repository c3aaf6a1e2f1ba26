/*
 * Holds hovercraft tuning values for speed, climb, acceleration, grip, yaw and attitude response,
 * plus whether to park when empty. toArray writes a version header followed by 12 values, with the
 * boolean as 1 or 0. readArray reads them back in the same order and keeps current values for
 * missing or non-finite slots.
 */
package com.brarira.zarith.core.physics;

public final class HoverSettings {

    public float topSpeed = 25f;
    public float reverseSpeed = 0.5f;
    public float climbSpeed = 8f;
    public float acceleration = 12f;
    public float grip = 2f;

    public float yawRate = 1.5f;
    public float turnInputRate = 4f;
    public float levelRate = 4f;
    public float bankAngle = 0.3f;
    public float pitchAngle = 0.1f;
    public float attitudeResponse = 8f;
    public boolean parkWhenEmpty = true;

    public static final int ARRAY_VERSION = 1;

    public float[] toArray() {
        return new float[]{
                ARRAY_VERSION,
                topSpeed, reverseSpeed, climbSpeed, acceleration, grip,
                yawRate, turnInputRate, levelRate, bankAngle, pitchAngle, attitudeResponse,
                parkWhenEmpty ? 1f : 0f
        };
    }

    public HoverSettings readArray(float[] input) {
        // Input shorter than two floats, or with a header below 1, leaves all fields unchanged.
        if (input.length >= 2 && !(input[0] < 1f)) {
            float[] values = {
                    topSpeed, reverseSpeed, climbSpeed, acceleration, grip,
                    yawRate, turnInputRate, levelRate, bankAngle, pitchAngle, attitudeResponse,
                    parkWhenEmpty ? 1f : 0f
            };
            for (int k = 0, i = 1; k < values.length && i < input.length; k++, i++) {
                if (Float.isFinite(input[i])) values[k] = input[i];
            }
            topSpeed = values[0]; reverseSpeed = values[1]; climbSpeed = values[2];
            acceleration = values[3]; grip = values[4];
            yawRate = values[5]; turnInputRate = values[6]; levelRate = values[7];
            bankAngle = values[8]; pitchAngle = values[9];
            attitudeResponse = values[10];
            // Any finite nonzero value counts as true, so 0.5 reads as true.
            parkWhenEmpty = values[11] != 0f;
        }
        return this;
    }
}
