package com.brarira.zarith.core.physics;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A helicopter driven by a single rotor force at the centre of mass.
 *
 * <p>The climb input sets a target climb rate that a proportional controller
 * holds with lift along the body's up axis, capped by {@code maxLift} and the
 * rotor speed. Drag opposes horizontal drift and grows with the square of the
 * drift speed. The forward and right inputs tilt and bank the body toward a
 * target attitude, and the right input also yaws it. Attitude authority scales
 * with rotor speed, which spins up and down with the engine.
 */
public final class PhysicsHelicopter {
    /**
     * Consecutive steps of descending input with a slow sink rate before the
     * helicopter counts as landed.
     */
    private static final int LANDING_TICKS = 10;

    final PhysicsBody body;
    final HelicopterSettings settings;

    /* pilot inputs (latest of each control call between steps) */
    private float climb;
    private float forwardInput;
    private float right;

    private float tiltNow;
    private float turnNow;

    /* engine state, read by audio and HUD */
    private boolean engine;
    private float rotor;
    private boolean airborne;
    private int settledTicks;

    /* step telemetry */
    private float speed;
    private float climbRate;

    /* per-step scratch */
    private final Vector3d position = new Vector3d();
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f linear = new Vector3f();
    private final Vector3f angular = new Vector3f();
    private final Vector3f forward = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f worldUp = new Vector3f();
    private final Vector3f heading = new Vector3f();
    private final Vector3f left = new Vector3f();
    private final Vector3f target = new Vector3f();
    private final Vector3f spin = new Vector3f();
    private final Vector3f force = new Vector3f();
    private final Vector3f flat = new Vector3f();

    public PhysicsHelicopter(PhysicsBody body, HelicopterSettings settings) {
        this.body = body;
        this.settings = settings;
    }

    public PhysicsBody body() { return body; }

    public HelicopterSettings settings() { return settings; }

    public boolean isDestroyed() { return body.isDestroyed(); }

    /**
     * Raw pilot inputs, each in {@code [-1, 1]}: climb (collective) and
     * forward/right (cyclic). Latest call wins. Wakes the body on any non-zero input.
     */
    public void control(float climb, float forward, float right) {
        if (isDestroyed()) return;
        this.climb = clamp(climb, -1f, 1f);
        this.forwardInput = clamp(forward, -1f, 1f);
        this.right = clamp(right, -1f, 1f);
        if (this.climb != 0f || forwardInput != 0f || this.right != 0f) body.activate();
    }

    /** Set the engine state (true = rotor spinning up). */
    public void setEngine(boolean on) {
        this.engine = on;
    }

    /** Advance one physics step. */
    public void step() {
        if (isDestroyed()) return;
        HelicopterSettings s = settings;
        float dt = PhysicsSpace.STEP_SECONDS;

        rotor = engine ? Math.min(1f, rotor + s.spinUpRate * dt)
                : Math.max(0f, rotor - s.spinDownRate * dt);
        tiltNow = ease(tiltNow, forwardInput, s.tiltInputRate * dt);
        turnNow = ease(turnNow, right, s.turnInputRate * dt);

        // take off only on a climb demand with enough rotor to carry the weight
        if (climb > 0f && s.maxLift * rotor * rotor > 1f) {
            airborne = true;
        }
        if (airborne && rotor > 0f) body.activate();
        if (!body.isActive()) return;

        body.readPose(position, rotation);
        body.linearVelocity(linear);
        body.angularVelocity(angular);
        rotation.transform(forward.set(0f, 0f, 1f));
        rotation.transform(up.set(0f, 1f, 0f));

        float[] gravity = body.space.gravity();
        worldUp.set(-gravity[0], -gravity[1], -gravity[2]).mul(body.baseGravityFactor);
        float g = worldUp.length();
        if (g > 1e-4f) worldUp.div(g);
        else worldUp.set(0f, 1f, 0f); // no gravity: assume +Y is up

        speed = linear.dot(forward);
        climbRate = linear.dot(worldUp);
        // on the ground no rotor forces are applied
        if (!airborne) { settledTicks = 0; return; }
        float mass = body.mass();

        // lift: proportional climb-rate controller along the body's up axis,
        // capped by maxLift and the rotor speed
        float wanted = climb > 0f ? climb * s.climbSpeed : climb * s.descendSpeed;
        float accel = g + (wanted - climbRate) * s.climbResponse;
        float lift = mass * accel / Math.max(0.3f, up.dot(worldUp));
        lift = clamp(lift, 0f, s.maxLift * mass * g * rotor * rotor);
        force.set(up).mul(lift);

        // drag against horizontal drift, growing with the square of the drift
        // speed and limited so it never reverses the drift within one step
        flat.set(worldUp).mul(-climbRate).add(linear);
        float drift = flat.length();
        if (drift > 0.01f) {
            float ratio = drift / Math.max(1f, s.topSpeed);
            float newtons = Math.min(mass * g * (float) Math.tan(s.maxTilt) * ratio * ratio,
                    mass * drift / dt);
            force.add(flat.mul(-newtons / drift));
        }
        body.addForceAndTorque(force.x, force.y, force.z, 0f, 0f, 0f);

        // attitude: tilt along the level heading, bank scaled by forward speed,
        // then slew toward the target up vector and yaw with the turn input
        heading.set(worldUp).mul(-forward.dot(worldUp)).add(forward);
        if (heading.lengthSquared() > 0.01f) {
            heading.normalize();
            worldUp.cross(heading, left);
            float bank = turnNow * s.bankAngle
                    * clamp(Math.abs(speed) / Math.max(1f, 0.3f * s.topSpeed), 0f, 1f);
            heading.mul((float) Math.tan(tiltNow * s.maxTilt));
            left.mul((float) Math.tan(bank));
            target.set(worldUp).add(heading).sub(left).normalize();

            up.cross(target, spin);
            float sin = spin.length();
            float angle = (float) Math.atan2(sin, up.dot(target));
            if (sin > 1e-6f) spin.mul(angle * s.levelRate / sin);
            else spin.zero();
            spin.add(up.x * -turnNow * s.yawRate, up.y * -turnNow * s.yawRate, up.z * -turnNow * s.yawRate);
            float share = 1f - (float) Math.exp(-s.attitudeResponse * rotor * dt);
            spin.sub(angular).mul(share);
            body.addAngularVelocity(spin.x, spin.y, spin.z);
        }

        // landing: descending input with a sink slower than half the commanded one (and than
        // 0.25 m/s) for enough steps
        settledTicks = (climb < 0f && climbRate > Math.max(-0.25f, wanted * 0.5f)) ? settledTicks + 1 : 0;
        if (settledTicks >= LANDING_TICKS) { airborne = false; settledTicks = 0; }
    }

    private static float ease(float now, float target, float rate) {
        if (rate <= 0f) return target;
        return now < target ? Math.min(target, now + rate) : Math.max(target, now - rate);
    }

    // ---- telemetry ------------------------------------------------------

    /** Whether the helicopter has taken off and not yet landed. */
    public boolean airborne() { return airborne; }

    /** Forward speed in metres per second (negative backing up). HUD/audio telemetry. */
    public float forwardSpeed() { return speed; }

    /** Vertical speed in metres per second (positive climbing). HUD telemetry. */
    public float climbRate() { return climbRate; }

    /** Current rotor speed normalised to {@code [0, 1]}. */
    public float rotorSpeed() { return rotor; }

    /** Current rotor RPM (0 when stopped). Audio/HUD telemetry. */
    public float rotorRpm() { return rotor * settings.maxRpm; }

    /** Current tilt response, eased {@code [-1, 1]}. HUD telemetry. */
    public float tilt() { return tiltNow; }

    /** Current turn response, eased {@code [-1, 1]}. HUD telemetry. */
    public float turn() { return turnNow; }

    private static float clamp(float v, float min, float max) {
        return Float.isFinite(v) ? Math.max(min, Math.min(max, v)) : 0f;
    }
}
