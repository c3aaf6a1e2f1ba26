package com.brarira.zarith.core.physics;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Fixed-wing aerodynamics layered on a {@link PhysicsBody}.
 * <p>
 * A <b>wing</b> makes lift only while it is moving, scaled by its speed
 * squared, proportional to angle of attack up to the stall, and always
 * perpendicular to the airflow.
 * <p>
 * Per step this applies, to the body:
 * <ul>
 *   <li>thrust along the nose, scaled by the current throttle;</li>
 *   <li>lift: perpendicular to the air and the wings;</li>
 *   <li>drag: parasitic ~ {@code v^2}, plus the induced drag of the lift;</li>
 *   <li>side force: a sideslip damper;</li>
 *   <li>a control-authority correction of angular velocity that fades away
 *       as airspeed dies.</li>
 * </ul>
 * Inputs (pitch, roll, throttle) are shaped: they slew toward the stick at a
 * fixed rate.
 * <p>
 * With the {@link #setEngine(boolean) engine off} everything but thrust still
 * applies; the body becomes a glider.
 */
public final class PhysicsPlane {

    final PhysicsBody body;
    final PlaneSettings settings;

    private float throttleInput;
    private float pitchInput;
    private float rollInput;

    private float throttle;   // what the engine is actually doing right now
    private float pitchNow;   // shaped inputs actually being flown
    private float rollNow;
    private boolean engine;

    // telemetry of the last step
    private float airspeed;
    private float climbRate;
    private float angleOfAttack;

    // scratch, reused every step to avoid allocation
    private final Vector3d position = new Vector3d();
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f linear = new Vector3f();
    private final Vector3f angular = new Vector3f();
    private final Vector3f forward = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f left = new Vector3f();
    private final Vector3f worldUp = new Vector3f();
    private final Vector3f flow = new Vector3f();
    private final Vector3f push = new Vector3f();
    private final Vector3f force = new Vector3f();
    private final Vector3f spin = new Vector3f();
    private final Vector3f vane = new Vector3f();

    public PhysicsPlane(PhysicsBody body, PlaneSettings settings) {
        this.body = body;
        this.settings = settings;
    }

    public PhysicsBody body() { return body; }

    public PlaneSettings settings() { return settings; }

    public boolean isDestroyed() { return body.isDestroyed(); }

    // ------------------------------------------------------------------ input

    /**
     * Hand the flight model its stick. Each axis is clamped to {@code [-1, 1]};
     * non-finite values count as 0.
     * <p>Sign conventions (body space: +z nose, +y up, +x left):
     * <ul>
     *   <li>{@code throttle}: +1 spools the engine up, -1 spools it down,
     *       0 holds the current power;</li>
     *   <li>{@code pitch}: +1 nose up, -1 nose down;</li>
     *   <li>{@code roll}: +1 roll right, -1 roll left.</li>
     * </ul>
     * Any non-zero input wakes a sleeping body.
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

    /**
     * Start or kill the engine. Killing it zeroes the throttle; the controls
     * keep working without thrust.
     */
    public void setEngine(boolean on) {
        engine = on;
        if (!on) {
            throttle = 0f;
        }
    }

    // ------------------------------------------------------------------- physics

    /** One fixed step of aerodynamics. */
    public void step() {
        if (isDestroyed()) {
            return;
        }
        PlaneSettings s = settings;
        // Fixed physics step, seconds.
        float dt = PhysicsSpace.STEP_SECONDS;

        // Inputs: the engine winds up / spins down and the surfaces follow the
        // stick, both at limited rates, not instantaneously.
        if (engine) {
            throttle = clamp(throttle + throttleInput * s.throttleRate * dt, 0f, 1f);
        }
        pitchNow = ease(pitchNow, pitchInput, s.stickRate * dt);
        rollNow = ease(rollNow, rollInput, s.stickRate * dt);

        // A running engine keeps the plane awake; a parked one may sleep.
        if (engine && throttle > 0f) {
            body.activate();
        }
        if (!body.isActive()) {
            return; // sleeping planes cost nothing
        }

        body.readPose(position, rotation);
        body.linearVelocity(linear);
        body.angularVelocity(angular);

        rotation.transform(forward.set(0, 0, 1)); // nose
        rotation.transform(up.set(0, 1, 0));      // wing plane
        rotation.transform(left.set(1, 0, 0));    // left wing

        // Gravity tells us which way is "up" and how hard the world pulls.
        float[] g = body.space.gravity();
        worldUp.set(-g[0], -g[1], -g[2]).mul(body.baseGravityFactor);
        float gLen = worldUp.length();
        if (gLen > 1e-4f) {
            worldUp.div(gLen);
        } else {
            worldUp.set(0f, 1f, 0f);
        }

        float m = body.mass();
        float tons = m / 1000f;         // settings are per-tonne
        float weight = m * gLen;        // N, along worldUp's opposite
        float speed = linear.length();

        airspeed = linear.dot(forward);          // signed: negative = sliding backwards
        climbRate = linear.dot(worldUp);
        float slip = linear.dot(left);

        force.zero();

        // ---- thrust: scales with the spooled throttle, not with the stick.
        if (engine && throttle > 0f) {
            force.add(push.set(forward).mul(s.thrust * tons * throttle));
        }

        float liftForce = 0f;
        float cl = 0f;

        if (speed > 0.5f) {
            // ---- wings: lift is built from the flow with the sideslip removed.
            flow.set(left).mul(-slip).add(linear);
            float flowSpeed = flow.length();

            // Angle of attack: the wings meet the air at this angle plus the
            // airframe's fixed incidence.
            angleOfAttack = (float) Math.atan2(-linear.dot(up), airspeed);
            float alpha = angleOfAttack + s.incidence;

            if (airspeed > 0f && flowSpeed > 0.1f) {
                cl = liftCoefficient(alpha, s.stallAngle);
                // (v / stallSpeed)^2 is the dynamic-pressure term: at stall speed, lift = weight * cl.
                float q = flowSpeed / Math.max(1.0f, s.stallSpeed);
                liftForce = weight * q * q * cl;
                liftForce = clamp(liftForce, -s.maxLoad * weight, s.maxLoad * weight); // airframe load limit
                flow.cross(left, push);   // flow x left => perpendicular to the air and the wings
                float len = push.length();
                if (len > 1e-4f) {
                    force.add(push.mul(liftForce / len));
                }
            }

            // ---- drag: parasitic (grows with v^2) plus whatever the lift cost to generate.
            float top = speed / Math.max(1.0f, s.topSpeed);
            float drag = s.thrust * tons * top * top + Math.abs(liftForce * cl) * s.inducedDrag;
            drag = Math.min(drag, m * speed / dt);  // it can stop you, it can't reverse you
            force.add(push.set(linear).mul(-drag / speed));
        } else {
            angleOfAttack = 0f;
        }

        // ---- sideslip damper: takes away part of the lateral velocity, never more than all of it.
        force.add(push.set(left).mul(-Math.min(s.sideDrag * tons, m / dt) * slip));

        body.addForceAndTorque(force.x, force.y, force.z, 0f, 0f, 0f);

        // ---- attitude. Controls have authority only through forward airspeed,
        //      fading quadratically below controlSpeed.
        float authority = Math.max(0f, airspeed) / Math.max(0.1f, s.controlSpeed);
        authority = Math.min(1f, authority * authority);
        if (authority <= 0f) {
            return;
        }

        // Target angular velocity, pursued with a time constant rather than
        // added to, so commands don't accumulate into flips.
        spin.set(left).mul(-pitchNow * s.pitchRate) // about +x, nose (+z) up is a negative turn
            .add(push.set(forward).mul(rollNow * s.rollRate))
            .add(push.set(up).mul(-rollNow * s.yawRate)); // yaw along with the roll

        if (speed > 0.5f) {
            // Weathercocking: the nose swings toward the direction of travel.
            forward.cross(push.set(linear).div(speed), vane);
            float sin = vane.length();
            float cos = forward.dot(push);
            float err = (float) Math.atan2(sin, cos);
            if (sin > 1e-6f) {
                spin.add(vane.mul(err * s.stability / sin));
            }
        }

        if (rollInput == 0f && s.rollLevel > 0f) {
            // Dihedral: with the roll stick centred, bank rolls the wings back level.
            spin.add(push.set(forward).mul(-s.rollLevel * left.dot(worldUp)));
        }

        // Pursue the target: exp() keeps the response independent of dt and stable.
        float ease = 1f - (float) Math.exp(-s.attitudeResponse * authority * dt);
        spin.sub(angular).mul(ease);
        body.addAngularVelocity(spin.x, spin.y, spin.z);
    }

    /** Lift coefficient: rises linearly to {@code 1.0} at the stall angle, falls to 0.4 at twice that, never below 0.3. */
    private static float liftCoefficient(float alpha, float stallAngle) {
        float a = Math.abs(alpha);
        float stall = Math.max(0.01f, stallAngle);
        float c;
        if (a <= stall) {
            c = a / stall;
        } else {
            c = Math.max(0.3f, 1f - 0.6f * (a - stall) / stall);
        }
        return Math.copySign(c, alpha);
    }

    /** Slew toward a target at a fixed rate: a stick with inertia. */
    private static float ease(float now, float target, float rate) {
        if (rate <= 0f) {
            return target;
        }
        return now < target ? Math.min(target, now + rate) : Math.max(target, now - rate);
    }

    // ----------------------------------------------------------------- telemetry

    /** Speed along the nose, signed: negative means moving tail first. */
    public float airspeed() { return airspeed; }

    /** Speed along the gravity "up" direction. */
    public float climbRate() { return climbRate; }

    /** Angle between the nose and the oncoming air, radians. */
    public float angleOfAttack() { return angleOfAttack; }

    public boolean stalled() {
        return Math.abs(angleOfAttack + settings.incidence) > settings.stallAngle
            && Math.abs(airspeed) > 1f;
    }

    /** Current engine power, {@code [0, 1]}. */
    public float throttle() { return throttle; }

    /**
     * Engine RPM: idle floor, linear climb with throttle. Reads 0 with the
     * engine off.
     */
    public float engineRpm() {
        return engine ? settings.idleRpm + (settings.maxRpm - settings.idleRpm) * throttle : 0f;
    }

    /** The flight model's own shaped stick positions. */
    public float pitch() { return pitchNow; }

    public float roll() { return rollNow; }

    private static float clamp(float v, float min, float max) {
        return Float.isFinite(v) ? Math.max(min, Math.min(max, v)) : 0f;
    }
}
