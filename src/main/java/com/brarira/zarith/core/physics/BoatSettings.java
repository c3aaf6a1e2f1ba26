/*
 * Holds the tuning values for a boat, which PhysicsBoat reads: mount points in body-local
 * coordinates for the propeller, rudder and keel, plus thrust, steering, drag, input-rate and rpm
 * numbers. The three point setters chain by returning this. toArray packs every value into a float
 * array headed by a version number, and readArray reads that same order back.
 */
package com.brarira.zarith.core.physics;

public final class BoatSettings {

    public float propellerX, propellerY = -0.5f, propellerZ = -2f;
    public float rudderX, rudderY = -0.5f, rudderZ = -2.5f;

    public float keelX, keelY = -0.5f, keelZ = 0f;

    public float thrust = 3000f;
    public float topSpeed = 8f;
    /**
     * Scales both thrust and top speed when the throttle is negative, so with the defaults the top
     * reverse speed is 8 * 0.4 = 3.2.
     */
    public float reverseShare = 0.4f;

    public float rudderForce = 1500f;
    public float rudderSpeed = 4f;
    public float propWash = 0.4f;
    /**
     * Multiplied by the rudder position (-1..1) to swing the propeller's thrust direction; zero
     * keeps the thrust straight along the hull.
     */
    public float outboardAngle;

    public float keelDrag = 3000f;
    public float yawDamping = 1.5f;

    public float throttleRate = 1.5f;
    public float rudderRate = 2.5f;
    public float rudderReturnRate = 4f;
    public float maxRpm = 1200f;

    public static final int ARRAY_VERSION = 1;

    public BoatSettings propeller(float x, float y, float z) {
        this.propellerX = x; this.propellerY = y; this.propellerZ = z;
        return this;
    }

    public BoatSettings rudder(float x, float y, float z) {
        this.rudderX = x; this.rudderY = y; this.rudderZ = z;
        return this;
    }

    public BoatSettings keel(float x, float y, float z) {
        this.keelX = x; this.keelY = y; this.keelZ = z;
        return this;
    }

    /**
     * Layout is the version at index 0 followed by the 22 values in field order, giving 23 floats.
     */
    public float[] toArray() {
        return new float[]{
                ARRAY_VERSION,
                propellerX, propellerY, propellerZ,
                rudderX, rudderY, rudderZ,
                keelX, keelY, keelZ,
                thrust, topSpeed, reverseShare, rudderForce, rudderSpeed, propWash,
                outboardAngle, keelDrag, yawDamping, throttleRate, rudderRate,
                rudderReturnRate, maxRpm
        };
    }

    public BoatSettings readArray(float[] input) {
        // Input shorter than two floats, or with a header below 1, leaves every field unchanged.
        if (input.length >= 2 && !(input[0] < 1f)) {
            // Seeded with the current fields, so any slot the input does not reach, or that holds
            // a non-finite value, keeps its value; a 5-float input only overwrites the propeller
            // xyz and rudderX.
            float[] values = {
                    propellerX, propellerY, propellerZ,
                    rudderX, rudderY, rudderZ,
                    keelX, keelY, keelZ,
                    thrust, topSpeed, reverseShare, rudderForce, rudderSpeed, propWash,
                    outboardAngle, keelDrag, yawDamping, throttleRate, rudderRate,
                    rudderReturnRate, maxRpm
            };
            for (int k = 0, i = 1; k < values.length && i < input.length; k++, i++) {
                if (Float.isFinite(input[i])) values[k] = input[i];
            }
            propellerX = values[0]; propellerY = values[1]; propellerZ = values[2];
            rudderX = values[3]; rudderY = values[4]; rudderZ = values[5];
            keelX = values[6]; keelY = values[7]; keelZ = values[8];
            thrust = values[9]; topSpeed = values[10]; reverseShare = values[11];
            rudderForce = values[12]; rudderSpeed = values[13]; propWash = values[14];
            outboardAngle = values[15];
            keelDrag = values[16]; yawDamping = values[17]; throttleRate = values[18];
            rudderRate = values[19]; rudderReturnRate = values[20]; maxRpm = values[21];
        }
        return this;
    }
}
