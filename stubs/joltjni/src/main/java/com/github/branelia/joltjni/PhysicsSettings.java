/*
 * Stand-in for the Jolt JNI binding: system-wide simulation settings (Jolt's defaults). Sleeping
 * uses allowSleeping, timeBeforeSleep and the velocity threshold; the slop is stored only.
 */
package com.github.branelia.joltjni;

public class PhysicsSettings {
    boolean allowSleeping = true;
    float penetrationSlop = 0.02f;
    /** Seconds a body must stay slow before it sleeps. */
    float timeBeforeSleep = 0.5f;
    /** Below this speed (m/s, and rad/s for spin) a body counts as slow. */
    float pointVelocitySleepThreshold = 0.03f;

    PhysicsSettings() {
    }

    PhysicsSettings(PhysicsSettings other) {
        allowSleeping = other.allowSleeping;
        penetrationSlop = other.penetrationSlop;
        timeBeforeSleep = other.timeBeforeSleep;
        pointVelocitySleepThreshold = other.pointVelocitySleepThreshold;
    }

    public void setAllowSleeping(boolean allowSleeping) {
        this.allowSleeping = allowSleeping;
    }

    public void setPenetrationSlop(float penetrationSlop) {
        this.penetrationSlop = penetrationSlop;
    }
}
