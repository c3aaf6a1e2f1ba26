package com.brarira.zarith.core.physics;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A hovering craft. While powered it cancels gravity and steers its velocity
 * toward a target built from the climb and forward inputs, with the change per
 * step limited by {@code acceleration}. The body pitches with the forward input,
 * banks into turns in proportion to forward speed and yaws with the right input.
 */
public final class PhysicsHover {
    final PhysicsBody body;
    final HoverSettings settings;

    /* latest pilot inputs between steps, each in [-1, 1] */
    private float climb;
    private float forwardInput;
    private float right;

    private float turnNow;

    /* engine state, read by audio and HUD */
    private boolean powered;

    /* step telemetry */
    private float speed;     // forward m/s along the level heading
    private float climbRate; // vertical m/s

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

    public PhysicsHover(PhysicsBody body, HoverSettings settings) {
        this.body = body;
        this.settings = settings;
    }

    public PhysicsBody body() { return body; }

    public HoverSettings settings() { return settings; }

    public boolean isDestroyed() { return body.isDestroyed(); }

    /**
     * Raw pilot inputs, each in {@code [-1, 1]}: climb, forward (thrust) and
     * right (yaw). Latest call wins. Wakes the body on any non-zero input.
     */
    public void control(float climb, float forward, float right) {
        if (isDestroyed()) return;
        this.climb = clamp(climb, -1f, 1f);
        this.forwardInput = clamp(forward, -1f, 1f);
        this.right = clamp(right, -1f, 1f);
        if (this.climb != 0f || forwardInput != 0f || this.right != 0f) body.activate();
    }

    /** Set the engine (true = on); when off, gravity acts alone. */
    public void setPower(boolean on) {
        // wake the body on switching off so it starts to fall
        if (powered && !on && !isDestroyed()) body.activate();
        powered = on;
    }

    /** Advance one physics step. */
    public void step() {
        if (isDestroyed()) return;
        HoverSettings s = settings;
        float dt = PhysicsSpace.STEP_SECONDS;

        turnNow = ease(turnNow, right, s.turnInputRate * dt);

        if (!powered || !body.isActive()) return;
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

        float mass = body.mass();

        // level heading: the nose projected onto the horizontal plane
        heading.set(worldUp).mul(-forward.dot(worldUp)).add(forward);
        boolean upright = heading.lengthSquared() > 0.01f;
        if (upright) heading.normalize();

        speed = upright ? linear.dot(heading) : 0f;
        climbRate = linear.dot(worldUp);

        // cancel gravity
        force.set(worldUp).mul(mass * g);

        // steer the velocity toward the target from the climb and forward
        // inputs, limited to acceleration * dt per step
        float ahead = forwardInput >= 0f
                ? forwardInput * s.topSpeed
                : forwardInput * s.topSpeed * s.reverseSpeed;
        target.set(worldUp).mul(climb * s.climbSpeed);
        if (upright) {
            target.add(heading.x * ahead, heading.y * ahead, heading.z * ahead);
        }
        target.sub(linear).mul(1f - (float) Math.exp(-s.grip * dt));
        float change = target.length();
        float most = s.acceleration * dt;
        if (change > most) target.mul(most / change);
        force.add(target.mul(mass / dt));
        body.addForceAndTorque(force.x, force.y, force.z, 0f, 0f, 0f);

        // attitude: pitch with the forward input, bank scaled by forward speed,
        // then slew toward the target up vector and yaw with the turn input
        if (!upright) heading.set(up).mul(-1f);
        worldUp.cross(heading, left);
        float bank = turnNow * s.bankAngle
                * clamp(Math.abs(speed) / Math.max(1f, 0.5f * s.topSpeed), 0f, 1f);
        heading.mul((float) Math.tan(forwardInput * s.pitchAngle));
        left.mul((float) Math.tan(bank));
        target.set(worldUp).add(heading).sub(left).normalize();

        up.cross(target, spin);
        float sin = spin.length();
        float angle = (float) Math.atan2(sin, up.dot(target));
        if (sin > 1e-6f) spin.mul(angle * s.levelRate / sin);
        else spin.zero();
        spin.add(up.x * -turnNow * s.yawRate, up.y * -turnNow * s.yawRate, up.z * -turnNow * s.yawRate);
        float share = 1f - (float) Math.exp(-s.attitudeResponse * dt);
        spin.sub(angular).mul(share);
        body.addAngularVelocity(spin.x, spin.y, spin.z);
    }

    private static float ease(float now, float target, float rate) {
        if (rate <= 0f) return target;
        return now < target ? Math.min(target, now + rate) : Math.max(target, now - rate);
    }

    // ---- telemetry ------------------------------------------------------

    /** Whether the engine is on. */
    public boolean powered() { return powered; }

    /** Forward speed in metres per second (negative going backward). HUD/audio telemetry. */
    public float forwardSpeed() { return speed; }

    /** Vertical speed in metres per second (positive climbing). HUD telemetry. */
    public float climbRate() { return climbRate; }

    /** Current yaw response, eased {@code [-1, 1]}. Audio/HUD telemetry. */
    public float turn() { return turnNow; }

    private static float clamp(float v, float min, float max) {
        return Float.isFinite(v) ? Math.max(min, Math.min(max, v)) : 0f;
    }
}
