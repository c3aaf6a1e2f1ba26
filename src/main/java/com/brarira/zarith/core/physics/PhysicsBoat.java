/*
 * Drives a boat on a PhysicsBody using BoatSettings. control stores clamped inputs and wakes the
 * body. step runs once per physics tick with the wetness of the propeller, rudder and keel: it
 * eases throttle and rudder toward the inputs, computes propeller thrust, rudder side force and
 * keel side drag at their mount points, applies them as one force and torque, then removes part of
 * the yaw spin. The getters report the values from the last step.
 */
package com.brarira.zarith.core.physics;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class PhysicsBoat {

    final PhysicsBody body;
    final BoatSettings settings;

    /**
     * The last inputs, each in -1..1; they persist until control is called again.
     */
    private float accelerate, right;
    private float throttleNow, rudderNow;
    private float propellerWet, speed;

    private final Vector3d position = new Vector3d();
    private final Vector3d com = new Vector3d();
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f linear = new Vector3f();
    private final Vector3f angular = new Vector3f();
    private final Vector3f forward = new Vector3f();
    private final Vector3f side = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f force = new Vector3f();
    private final Vector3f torque = new Vector3f();
    private final Vector3f push = new Vector3f();
    private final Vector3f lever = new Vector3f();

    public PhysicsBoat(PhysicsBody body, BoatSettings settings) {
        this.body = body;
        this.settings = settings;
    }

    public PhysicsBody body() {
        return body;
    }

    public BoatSettings settings() {
        return settings;
    }

    public boolean isDestroyed() {
        return body.isDestroyed();
    }

    public void control(float accelerate, float right) {
        if (isDestroyed()) return;
        this.accelerate = clamp(accelerate, -1f, 1f);
        this.right      = clamp(right, -1f, 1f);
        if (this.accelerate != 0f || this.right != 0f) body.activate();
    }

    public void step(float propellerWet, float rudderWet, float keelWet) {
        if (isDestroyed()) return;

        final BoatSettings s = settings;
        final float dt = PhysicsSpace.STEP_SECONDS;
        // Throttle moves at the same rate in both directions, while the rudder recenters at
        // rudderReturnRate; each rate is per second, scaled by the step length.
        throttleNow = ease(throttleNow, accelerate, s.throttleRate * dt, s.throttleRate * dt);
        rudderNow    = ease(rudderNow, right,  s.rudderRate * dt, s.rudderReturnRate * dt);

        this.propellerWet = clamp(propellerWet, 0f, 1f);
        rudderWet = clamp(rudderWet, 0f, 1f);
        keelWet = clamp(keelWet, 0f, 1f);

        // On an inactive body, smoothing still advances but no forces are applied, and speed keeps
        // its last value.
        if (!body.isActive()) return;

        body.readPose(position, rotation);
        body.centerOfMass(com);
        body.linearVelocity(linear);
        body.angularVelocity(angular);

        // Body-local +Z is forward, +X is starboard (side) and +Y is up.
        rotation.transform(forward.set(0f, 0f, 1f));
        rotation.transform(side.set(1f, 0f, 0f));
        rotation.transform(up.set(0f, 1f, 0f));

        speed = linear.dot(forward);

        // Forces scale with mass in tonnes, so boats of different mass get the same acceleration
        // from the same settings.
        final float tonnes = body.mass() / 1000f;

        force.zero();
        torque.zero();

        if (throttleNow != 0f && this.propellerWet > 0f) {
            boolean ahead = throttleNow > 0f;

            // top is at least 0.1 to avoid dividing by zero. Thrust falls off linearly with speed:
            // at topSpeed 8 and speed 6 ahead the falloff is 0.25, and moving backward under
            // forward throttle clamps it to 1.
            float top = Math.max(0.1f, s.topSpeed * (ahead ? 1f : s.reverseShare));
            float falloff = clamp(1f - (ahead ? speed : -speed) / top, 0f, 1f);
            float newtons = s.thrust * tonnes * throttleNow * (ahead ? 1f : s.reverseShare)
                    * falloff * this.propellerWet;

            // swing is in radians; sin and cos give the local direction, which is then rotated to
            // world space and scaled to newtons.
            float swing = rudderNow * s.outboardAngle;
            push.set((float) Math.sin(swing), 0f, (float) Math.cos(swing));
            rotation.transform(push).mul(newtons);
            apply(s.propellerX, s.propellerY, s.propellerZ, push);
        }
        if (rudderNow != 0f && rudderWet > 0f) {
            // Flow combines forward speed over rudderSpeed with propeller wash from forward
            // throttle; speed 2, rudderSpeed 4, throttle 1 and propWash 0.4 give 0.5 + 0.4 = 0.9.
            // Clamping to -1..1 lets the steering force reverse when going astern.
            float flow = speed / Math.max(0.1f, s.rudderSpeed)
                    + s.propWash * Math.max(0f, throttleNow) * this.propellerWet;
            float newtons = s.rudderForce * tonnes * rudderNow * clamp(flow, -1f, 1f) * rudderWet;
            apply(s.rudderX, s.rudderY, s.rudderZ, push.set(side).mul(newtons));
        }
        if (keelWet > 0f && s.keelDrag > 0f) {
            float slide = linear.dot(side);
            // Drag opposes sideways velocity. The coefficient is capped at mass / dt, so over one
            // step the impulse never exceeds mass times the slide speed and cannot flip the slide.
            float newtons = Math.min(s.keelDrag * tonnes * keelWet, body.mass() / dt) * slide;
            apply(s.keelX, s.keelY, s.keelZ, push.set(side).mul(-newtons));
        }
        // All three contributions reach the body in one call.
        body.addForceAndTorque(force.x, force.y, force.z, torque.x, torque.y, torque.z);
        if (keelWet > 0f && s.yawDamping > 0f) {

            float yaw = angular.dot(up);
            // Exponential decay of the spin about the up axis; this changes the angular velocity
            // directly instead of adding torque, and other rotation axes are untouched.
            float lost = yaw * (1f - (float) Math.exp(-s.yawDamping * keelWet * dt));
            body.addAngularVelocity(-up.x * lost, -up.y * lost, -up.z * lost);
        }
    }

    private void apply(float x, float y, float z, Vector3f push) {
        // The lever arm is the rotated mount point plus the offset from the center of mass to the
        // body position, so torque is measured about the center of mass; cross overwrites lever,
        // which is reset on every call.
        rotation.transform(lever.set(x, y, z));
        lever.add((float) (position.x - com.x), (float) (position.y - com.y), (float) (position.z - com.z));
        force.add(push);
        torque.add(lever.cross(push));
    }

    private static float ease(float now, float target, float grow, float shrink) {
        if (grow <= 0f) return target;
        // Moving away from zero on the same side, or starting from 0, uses grow; shrinking or
        // crossing zero uses shrink, so 0.5 toward -1 uses the shrink rate. A non-positive grow
        // jumps straight to the target.
        boolean outward = Math.abs(target) > Math.abs(now) && (now == 0f || Math.signum(target) == Math.signum(now));
        float rate = outward ? grow : shrink;
        return now < target ? Math.min(target, now + rate) : Math.max(target, now - rate);
    }


    public float forwardSpeed() {
        return speed;
    }

    public float throttle() {
        return throttleNow;
    }

    public float rudder() {
        return rudderNow;
    }

    public float propellerWet() {
        return propellerWet;
    }

    public float propellerRpm() {
        // Negative in reverse, and proportional to the eased throttle, not the raw input.
        return throttleNow * settings.maxRpm;
    }

    private static float clamp(float v, float min, float max) {
        // Non-finite input becomes 0 rather than a limit.
        return Float.isFinite(v) ? Math.max(min, Math.min(max, v)) : 0f;
    }
}
