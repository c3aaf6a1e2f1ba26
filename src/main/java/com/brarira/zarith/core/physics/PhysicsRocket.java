package com.brarira.zarith.core.physics;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Rocket flight for a {@link PhysicsBody}: thrust along the body's up axis,
 * quadratic drag capped by a terminal speed, a limited burn time, and
 * attitude control from engine steering, RCS and fin stability.
 */
public final class PhysicsRocket {

    /** Gravity that thrust and drag are scaled against, regardless of the world's gravity. */
    private static final float STANDARD_GRAVITY = 9.81f;

    final PhysicsBody body;
    final RocketSettings settings;

    private float throttleInput;
    private float pitchInput;
    private float rollInput;

    private float throttle;   // what the engine IS doing (slewed by throttleInput)
    private float pitchNow;   // shaped inputs actually being flown
    private float rollNow;
    private boolean engine;

    private float fuel = 1f;  // [0,1] of burnTime remaining; only drained when burnTime > 0
    private float speed;
    private float climbRate;

    // scratch, reused every step to avoid allocation
    private final Vector3d position = new Vector3d();
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f linear = new Vector3f();
    private final Vector3f angular = new Vector3f();
    private final Vector3f forward = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f left = new Vector3f();
    private final Vector3f worldUp = new Vector3f();
    private final Vector3f push = new Vector3f();
    private final Vector3f force = new Vector3f();
    private final Vector3f spin = new Vector3f();
    private final Vector3f turn = new Vector3f();

    public PhysicsRocket(PhysicsBody body, RocketSettings settings) {
        this.body = body;
        this.settings = settings;
    }

    public PhysicsBody body() { return body; }

    public RocketSettings settings() { return settings; }

    public boolean isDestroyed() { return body.isDestroyed(); }

    // ------------------------------------------------------------------ input

    /**
     * Hand the flight model its stick. Same axes and signs as {@link PhysicsPlane#control}.
     * Each axis is clamped to {@code [-1, 1]}; any non-zero input wakes a sleeping body.
     */
    public void control(float throttle, float pitch, float roll) {
        if (isDestroyed()) {
            return;
        }
        this.throttleInput = clamp(throttle, -1f, 1f);
        this.pitchInput = clamp(pitch, -1f, 1f);
        this.rollInput = clamp(roll, -1f, 1f);
        if (throttleInput != 0f || pitchInput != 0f || rollInput != 0f) {
            body.activate();
        }
    }

    /** Start or stop the engine. Stopping zeroes the throttle. */
    public void setEngine(boolean on) {
        engine = on;
        if (!on) {
            throttle = 0f;
        }
    }

    // ------------------------------------------------------------------- physics

    /** One fixed step of thrust, drag and attitude control. */
    public void step() {
        if (isDestroyed()) {
            return;
        }
        RocketSettings s = settings;
        // Fixed physics step, seconds.
        float dt = PhysicsSpace.STEP_SECONDS;

        if (engine) {
            throttle = clamp(throttle + throttleInput * s.throttleRate * dt, 0f, 1f);
        }
        pitchNow = ease(pitchNow, pitchInput, s.stickRate * dt);
        rollNow = ease(rollNow, rollInput, s.stickRate * dt);

        boolean burn = burning();
        // engine steering only works while burning, scaled by throttle
        float steerAuthority = burn ? throttle : 0f;
        if (burn && s.burnTime > 0f) {
            fuel = Math.max(0f, fuel - throttle * dt / s.burnTime);
        }

        // a burning engine keeps the body awake
        if (burn) {
            body.activate();
        }
        if (!body.isActive()) {
            return;
        }

        body.readPose(position, rotation);
        body.linearVelocity(linear);
        body.angularVelocity(angular);

        rotation.transform(forward.set(0, 0, 1));
        rotation.transform(up.set(0, 1, 0));
        rotation.transform(left.set(1, 0, 0));

        // "up" from gravity, derived the same way as in PhysicsPlane.
        float[] g = body.space.gravity();
        worldUp.set(-g[0], -g[1], -g[2]).mul(body.baseGravityFactor);
        float gLen = worldUp.length();
        boolean hasGravityDir = gLen > 1e-4f;
        if (hasGravityDir) {
            worldUp.div(gLen);
        } else {
            worldUp.set(0f, 1f, 0f);
        }

        float m = body.mass();
        float weight = m * STANDARD_GRAVITY;
        float linearSpeed = linear.length();

        speed = linear.dot(up);            // along the thrust axis
        climbRate = linear.dot(worldUp);

        force.zero();

        // --- thrust: along the body's up axis, thrust-to-weight times throttle.
        if (burn) {
            force.add(push.set(up).mul(s.thrust * weight * throttle));
        }

        // --- drag: quadratic, equal to weight at terminal speed, and never
        //     more than what stops the body in one step.
        if (linearSpeed > 0.5f && s.terminalSpeed > 0f) {
            float ratio = linearSpeed / s.terminalSpeed;
            force.add(push.set(linear).mul(-Math.min(weight * ratio * ratio, m * linearSpeed / dt) / linearSpeed));
        }

        body.addForceAndTorque(force.x, force.y, force.z, 0f, 0f, 0f);

        // --- attitude: engine steering scaled by throttle, plus RCS, plus fin
        //     stability fading in with speed.
        float authority = s.steerRate * steerAuthority + s.rcsRate;
        float automation = s.stability > 0f && linearSpeed > 0.5f
            ? Math.min(1f, (linearSpeed / Math.max(0.1f, s.finSpeed)) * (linearSpeed / Math.max(0.1f, s.finSpeed)))
            : 0f;
        float pursuit = Math.min(1f, (s.steerRate > 0f ? steerAuthority : 0f)
            + (s.rcsRate > 0f ? 1f : 0f) + automation);
        if (pursuit <= 0f) {
            return;
        }

        // controls: target angular velocity from the stick
        spin.set(left).mul(pitchNow * authority).
            add(push.set(forward).mul(rollNow * authority));

        // fins: turn the thrust axis toward the direction of travel
        if (automation > 0f) {
            spin.add(towards(push.set(linear).div(linearSpeed), s.stability * automation));
        }

        // upright: with the stick centred, turn the thrust axis toward world up
        if (hasGravityDir && pitchInput == 0f && rollInput == 0f && authority > 0f && s.upright > 0f) {
            spin.add(towards(worldUp, Math.min(s.upright, authority)));
        }

        float ease = 1f - (float) Math.exp(-s.attitudeResponse * pursuit * dt);
        spin.sub(angular).mul(ease);
        body.addAngularVelocity(spin.x, spin.y, spin.z);
    }

    /** Angular velocity turning the up axis toward {@code direction}, {@code rate} rad/s per radian of misalignment. */
    private Vector3f towards(Vector3f direction, float rate) {
        up.cross(direction, turn);
        float sin = turn.length();
        float cos = up.dot(direction);
        float angle = (float) Math.atan2(sin, cos);
        if (sin > 1e-6f) {
            return turn.mul(angle * rate / sin);
        }
        return turn.zero();   // at 0 or pi misalignment the axis is degenerate; no spin
    }

    private static float ease(float now, float target, float rate) {
        if (rate <= 0f) {
            return target;
        }
        return now < target ? Math.min(target, now + rate) : Math.max(target, now - rate);
    }

    // ----------------------------------------------------------------- telemetry

    /** Speed along the thrust axis (body up). */
    public float speed() { return speed; }

    /** Speed along the gravity "up" direction. */
    public float climbRate() { return climbRate; }

    public float throttle() { return throttle; }

    /** {@code [0,1]} of the burn remaining, or always 1 for {@code burnTime <= 0}. */
    public float fuel() { return settings.burnTime <= 0f ? 1f : fuel; }

    /** Set the remaining fuel, clamped to {@code [0,1]}. */
    public void setFuel(float fuel) {
        this.fuel = clamp(fuel, 0f, 1f);
    }

    /** Whether thrust is actually happening: engine on, throttle up, fuel left. */
    public boolean burning() {
        return engine && throttle > 0f && (fuel > 0f || settings.burnTime <= 0f);
    }

    /** The flight model's own shaped stick positions. */
    public float pitch() { return pitchNow; }

    public float roll() { return rollNow; }

    private static float clamp(float v, float min, float max) {
        return Float.isFinite(v) ? Math.max(min, Math.min(max, v)) : 0f;
    }
}
