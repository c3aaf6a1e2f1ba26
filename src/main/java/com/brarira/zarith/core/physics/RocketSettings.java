package com.brarira.zarith.core.physics;

/**
 * The rocket flight model's parameters.
 */
public final class RocketSettings {

    /**
     * Thrust-to-weight ratio at full throttle (against standard gravity); it
     * has to exceed 1.0 to lift off.
     */
    public float thrust = 2f;

    /** Burn time in seconds at full throttle. {@code <= 0} means an endless engine. */
    public float burnTime = 60f;

    /** Speed at which drag equals weight, m/s. {@code <= 0} disables drag. */
    public float terminalSpeed = 90f;

    /** Attitude authority while the engine is firing, rad/s. Scales with throttle. */
    public float steerRate = 0.8f;

    /** Attitude authority that is not engine-gated (RCS), rad/s. */
    public float rcsRate = 0.3f;

    /**
     * Turning of the thrust axis toward the direction of travel, rad/s per
     * radian of misalignment, at full fin effect.
     */
    public float stability = 1.5f;

    /** Speed at which fin stability reaches full effect, m/s; it fades in quadratically below. */
    public float finSpeed = 40f;

    /**
     * Most rate, rad/s per radian, pulling the thrust axis toward world up
     * while the pitch and roll stick are centred.
     */
    public float upright = 0.5f;

    /** How fast angular velocity chases its target, per second. */
    public float attitudeResponse = 4f;

    /** Throttle change per second at full throttle input. */
    public float throttleRate = 0.5f;

    /** Stick slew: the fraction of a full deflection gained per second. */
    public float stickRate = 3f;

    public static final int ARRAY_VERSION = 1;

    // Serialized as a version tag followed by the fields in declaration order.
    public float[] toArray() {
        return new float[] {
            ARRAY_VERSION,
            thrust, burnTime, terminalSpeed, steerRate, rcsRate, stability,
            finSpeed, upright, attitudeResponse, throttleRate, stickRate
        };
    }

    public RocketSettings readArray(float[] a) {
        if (a.length < 2 || a[0] < 1f) {
            return this;
        }
        float[] f = {
            thrust, burnTime, terminalSpeed, steerRate, rcsRate, stability,
            finSpeed, upright, attitudeResponse, throttleRate, stickRate
        };
        // Missing trailing entries and non-finite values keep the current setting.
        for (int i = 0, j = 1; i < f.length && j < a.length; i++, j++) {
            if (Float.isFinite(a[j])) {
                f[i] = a[j];
            }
        }
        thrust = f[0];
        burnTime = f[1];
        terminalSpeed = f[2];
        steerRate = f[3];
        rcsRate = f[4];
        stability = f[5];
        finSpeed = f[6];
        upright = f[7];
        attitudeResponse = f[8];
        throttleRate = f[9];
        stickRate = f[10];
        return this;
    }
}
