package com.brarira.zarith.core.physics;

/**
 * The flight model's parameters. Forces are per <b>tonne</b> of body mass,
 * so a heavier hull doesn't need re-tuning.
 */
public final class PlaneSettings {

    /** Engine thrust at full throttle, N per tonne of mass. */
    public float thrust = 3500f;

    /** Speed at which parasitic drag equals full-throttle thrust, m/s. */
    public float topSpeed = 40f;

    /** Speed at which the wings carry exactly their weight at the stall angle, m/s. */
    public float stallSpeed = 15f;

    /** Angle of attack (radians) at which lift peaks before the stall breaks it down. */
    public float stallAngle = 0.26f;

    /** The wings' fixed angle (radians), added to the angle of attack. */
    public float incidence = 0.05f;

    /** How much of lift times lift coefficient becomes induced drag. */
    public float inducedDrag = 0.1f;

    /** Airframe limit, multiples of weight: the most lift the wings may make. */
    public float maxLoad = 4f;

    /** Lateral drag, N per tonne per (m/s): the fin/fuselage area that stops slips. */
    public float sideDrag = 2000f;

    /**
     * Speed at which the controls reach full authority: below it they fade
     * quadratically.
     */
    public float controlSpeed = 12f;

    /** Target pitch rate at full stick, rad/s. */
    public float pitchRate = 1.2f;

    /** Target roll rate at full stick, rad/s. */
    public float rollRate = 2f;

    /** Yaw rate at full roll stick, rad/s: turns the nose along with the bank. */
    public float yawRate = 0.4f;

    /**
     * Weathercocking into the direction of travel, rad/s per radian of
     * misalignment.
     */
    public float stability = 2.5f;

    /**
     * Dihedral: roll rate back toward level per unit of bank while the roll
     * stick is centred.
     */
    public float rollLevel = 0.5f;

    /** How fast angular velocity chases the stick's target, per second. */
    public float attitudeResponse = 5f;

    /** Throttle change per second at full throttle input. */
    public float throttleRate = 0.5f;

    /** Stick slew: the fraction of a full deflection gained per second. */
    public float stickRate = 4f;

    /** Engine RPM at idle and at full throttle. */
    public float idleRpm = 800f;
    public float maxRpm = 2600f;

    public static final int ARRAY_VERSION = 1;

    // Serialized as a version tag followed by the fields in declaration order.
    public float[] toArray() {
        return new float[] {
            ARRAY_VERSION,
            thrust, topSpeed, stallSpeed, stallAngle, incidence, inducedDrag,
            maxLoad, sideDrag, controlSpeed, pitchRate, rollRate, yawRate,
            stability, rollLevel, attitudeResponse, throttleRate, stickRate,
            idleRpm, maxRpm
        };
    }

    public PlaneSettings readArray(float[] a) {
        if (a.length < 2 || a[0] < 1f) {
            return this;
        }
        float[] f = {
            thrust, topSpeed, stallSpeed, stallAngle, incidence, inducedDrag,
            maxLoad, sideDrag, controlSpeed, pitchRate, rollRate, yawRate,
            stability, rollLevel, attitudeResponse, throttleRate, stickRate,
            idleRpm, maxRpm
        };
        // Missing trailing entries and non-finite values keep the current setting.
        for (int i = 0, j = 1; i < f.length && j < a.length; i++, j++) {
            if (Float.isFinite(a[j])) {
                f[i] = a[j];
            }
        }
        thrust = f[0];
        topSpeed = f[1];
        stallSpeed = f[2];
        stallAngle = f[3];
        incidence = f[4];
        inducedDrag = f[5];
        maxLoad = f[6];
        sideDrag = f[7];
        controlSpeed = f[8];
        pitchRate = f[9];
        rollRate = f[10];
        yawRate = f[11];
        stability = f[12];
        rollLevel = f[13];
        attitudeResponse = f[14];
        throttleRate = f[15];
        stickRate = f[16];
        idleRpm = f[17];
        maxRpm = f[18];
        return this;
    }
}
