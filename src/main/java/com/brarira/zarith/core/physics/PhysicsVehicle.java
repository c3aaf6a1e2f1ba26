package com.brarira.zarith.core.physics;

import com.github.branelia.joltjni.TrackedVehicleController;
import com.github.branelia.joltjni.VehicleCollisionTesterCastCylinderRef;
import com.github.branelia.joltjni.VehicleConstraintRef;
import com.github.branelia.joltjni.VehicleStepListener;
import com.github.branelia.joltjni.VehicleTransmission;
import com.github.branelia.joltjni.Wheel;
import com.github.branelia.joltjni.WheelSettings;
import com.github.branelia.joltjni.WheelSettingsTv;
import com.github.branelia.joltjni.WheelSettingsWv;
import com.github.branelia.joltjni.WheelWv;
import com.github.branelia.joltjni.WheeledVehicleController;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A wheeled or tracked vehicle on a {@link PhysicsBody}, built by
 * {@link PhysicsSpace#createVehicle}.
 *
 * <p>The driver's input is stored by {@link #control} and eased toward once per step: the
 * throttle at {@link VehicleSettings#throttleRate}, the steering at
 * {@link VehicleSettings#steerRate} (and {@link VehicleSettings#steerReturnRate} back to centre),
 * with less lock above {@link VehicleSettings#steerFalloffSpeed}. A motorcycle is balanced here
 * rather than by Jolt: it leans into its turn as far as its speed and steering ask, up to
 * {@link VehicleSettings#maxLean}.
 */
public final class PhysicsVehicle {

    final PhysicsSpace space;
    final PhysicsBody body;
    final VehicleSettings settings;
    boolean destroyed;

    /* set by PhysicsSpace on each (re)build */
    VehicleConstraintRef constraint;
    VehicleCollisionTesterCastCylinderRef tester;
    VehicleStepListener listener;
    WheeledVehicleController controller;
    TrackedVehicleController tracked;
    Wheel[] wheelViews;
    WheelSettingsWv[] tyres;
    WheelSettingsTv[] treads;
    float fullTorque;
    float torqueScale = 1f;

    /* motorcycle balance */
    boolean balances;
    float gravity;
    float leanHeight;

    /** Forward speed, cached until the next update ({@code NaN} when stale). */
    float speed = Float.NaN;

    /* driver input (latest control call) and its eased values */
    private float accelerate;
    private float right;
    private boolean handBrake;
    private float throttleNow;
    private float steerNow;
    /** The gear a manual gearbox is in; handed on again after each rebuild. */
    private int selectedGear;

    /* per-step scratch */
    private final Vector3d position = new Vector3d();
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forward = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f worldUp = new Vector3f();
    private final Vector3f velocity = new Vector3f();
    private final Vector3f angular = new Vector3f();

    PhysicsVehicle(PhysicsSpace space, PhysicsBody body, VehicleSettings settings) {
        this.space = space;
        this.body = body;
        this.settings = settings;
    }

    public boolean isDestroyed() { return destroyed; }

    /** Removes the vehicle from its body; the body itself stays. */
    public void destroy() {
        space.destroyVehicle(this);
    }

    /**
     * Raw driver input: {@code accelerate} and {@code right} in {@code [-1, 1]}. Latest call
     * wins. Wakes the body on any input but a plain hand brake.
     */
    public void control(float accelerate, float right, boolean handBrake) {
        if (destroyed) return;
        this.accelerate = clamp(accelerate, -1f, 1f);
        this.right = clamp(right, -1f, 1f);
        this.handBrake = handBrake;
        if (this.accelerate != 0f || this.right != 0f) body.activate();
    }

    // ---------------------------------------------------------------- gears

    /**
     * The current gear: 0 neutral, -1 reverse (-2 the second reverse, and so on), above 0 the
     * forward gears.
     */
    public int gear() {
        VehicleTransmission transmission = transmission();
        return transmission == null ? selectedGear : transmission.getCurrentGear();
    }

    /** Puts a manual gearbox into a gear, clamped to the ratios it has. */
    public void setGear(int gear) {
        if (destroyed || !settings.manualGearbox) return;
        selectedGear = Math.max(-settings.reverseGearRatios.length, Math.min(settings.gearRatios.length, gear));
        VehicleTransmission transmission = transmission();
        if (transmission != null) {
            transmission.set(selectedGear, 1f);
        }
    }

    public void shiftUp() {
        setGear(gear() + 1);
    }

    public void shiftDown() {
        setGear(gear() - 1);
    }

    private VehicleTransmission transmission() {
        if (controller != null) return controller.getTransmission();
        if (tracked != null) return tracked.getTransmission();
        return null;
    }

    // ---------------------------------------------------------------- input

    /** Hands the current input and gear to a newly built controller. */
    void resendInput() {
        if (settings.manualGearbox) {
            VehicleTransmission transmission = transmission();
            if (transmission != null) transmission.set(selectedGear, 1f);
        }
        sendInput();
    }

    /** Eases the stored input one step and hands it to the controller; runs before each update. */
    void refreshInput() {
        if (destroyed) return;
        float dt = PhysicsSpace.STEP_SECONDS;
        float speedNow = forwardSpeed();
        float lock = settings.steerFalloffSpeed > 0f && Math.abs(speedNow) > settings.steerFalloffSpeed
                ? settings.steerFalloffSpeed / Math.abs(speedNow) : 1f;
        throttleNow = ease(throttleNow, accelerate, settings.throttleRate * dt, settings.throttleRate * dt);
        steerNow = ease(steerNow, right * lock, settings.steerRate * dt, settings.steerReturnRate * dt);
        sendInput();
        if (balances) lean(speedNow);
    }

    private void sendInput() {
        float forwardInput = throttleNow;
        float brake = 0f;
        if (settings.manualGearbox) {
            // Back is the brake until the gearbox is in reverse, where the roles swap.
            float drive = gear() < 0 ? -throttleNow : throttleNow;
            forwardInput = Math.max(0f, drive);
            brake = Math.max(0f, -drive);
        } else {
            float moving = forwardSpeed();
            if (throttleNow * moving < 0f && Math.abs(moving) > 1f) {
                // Pressing against the way it rolls brakes before it drives the other way.
                brake = Math.abs(throttleNow);
                forwardInput = 0f;
            }
        }
        if (controller != null) {
            controller.setDriverInput(forwardInput, steerNow, brake, handBrake ? 1f : 0f);
        } else if (tracked != null) {
            // Steering slows the track on the inside of the turn, reversing it at full lock.
            float inside = 1f - 2f * Math.abs(steerNow);
            float leftRatio = steerNow < 0f ? inside : 1f;
            float rightRatio = steerNow > 0f ? inside : 1f;
            tracked.setDriverInput(forwardInput, leftRatio, rightRatio, handBrake ? 1f : brake);
        }
    }

    /**
     * Leans a motorcycle toward the angle that balances its turn: {@code atan(v² tan(steer) /
     * (wheelbase g))}, approached at the rate an upright pendulum of the lean height falls.
     */
    private void lean(float speedNow) {
        if (!body.isActive() || wheelViews == null || gravity <= 0f) return;
        float steer = 0f;
        float front = Float.NEGATIVE_INFINITY;
        float back = Float.POSITIVE_INFINITY;
        for (int i = 0; i < settings.wheels.size(); i++) {
            VehicleSettings.Wheel w = settings.wheels.get(i);
            front = Math.max(front, w.z);
            back = Math.min(back, w.z);
            // A positive steer angle turns the wheel left.
            if (settings.steerOf(i) != 0f) steer = -steerAngle(i);
        }
        float wheelbase = Math.max(0.3f, front - back);
        float limit = Math.max(0f, settings.maxLean);
        float target = clamp((float) Math.atan(speedNow * speedNow * Math.tan(steer) / (wheelbase * gravity)),
                -limit, limit);

        body.readPose(position, rotation);
        rotation.transform(forward.set(0f, 0f, 1f));
        rotation.transform(up.set(0f, 1f, 0f));
        float[] g = space.gravity();
        worldUp.set(-g[0], -g[1], -g[2]);
        if (worldUp.lengthSquared() < 1e-6f) worldUp.set(0f, 1f, 0f);
        worldUp.normalize();
        // Lean to the right is positive: the body's up tips toward its right (-x).
        Vector3f rightAxis = forward.cross(worldUp, new Vector3f());
        if (rightAxis.lengthSquared() < 1e-6f) return;
        rightAxis.normalize();
        float roll = (float) Math.atan2(up.dot(rightAxis), up.dot(worldUp));

        float rate = (float) Math.sqrt(gravity / Math.max(0.2f, leanHeight));
        body.angularVelocity(angular);
        float current = angular.dot(forward);
        float wanted = (target - roll) * rate;
        float change = wanted - current;
        body.addAngularVelocity(forward.x * change, forward.y * change, forward.z * change);
    }

    private static float ease(float now, float target, float grow, float shrink) {
        if (grow <= 0f) return target;
        boolean outward = Math.abs(target) > Math.abs(now) && (now == 0f || Math.signum(target) == Math.signum(now));
        float rate = outward ? grow : shrink;
        return now < target ? Math.min(target, now + rate) : Math.max(target, now - rate);
    }

    // ---------------------------------------------------------------- telemetry

    /** Speed along the body's +z, in metres per second (negative backing up). */
    public float forwardSpeed() {
        if (destroyed) return 0f;
        if (Float.isNaN(speed)) {
            body.readPose(position, rotation);
            rotation.transform(forward.set(0f, 0f, 1f));
            speed = body.linearVelocity(velocity).dot(forward);
        }
        return speed;
    }

    public float engineRpm() {
        if (controller != null) return controller.getEngine().getCurrentRpm();
        if (tracked != null) return tracked.getEngine().getCurrentRpm();
        return 0f;
    }

    private Wheel wheel(int i) {
        return wheelViews == null || i < 0 || i >= wheelViews.length ? null : wheelViews[i];
    }

    private WheelSettings wheelSettings(int i) {
        if (tyres != null && i >= 0 && i < tyres.length) return tyres[i];
        if (treads != null && i >= 0 && i < treads.length) return treads[i];
        return null;
    }

    /** The wheel's steering angle, in radians. */
    public float steerAngle(int i) {
        Wheel wheel = wheel(i);
        return wheel == null ? 0f : wheel.getSteerAngle();
    }

    /** How far the wheel has turned about its axle, in radians. */
    public float rollAngle(int i) {
        Wheel wheel = wheel(i);
        return wheel == null ? 0f : wheel.getRotationAngle();
    }

    /** The suspension's current length, in metres. */
    public float suspensionLength(int i) {
        Wheel wheel = wheel(i);
        return wheel == null ? 0f : wheel.getSuspensionLength();
    }

    public boolean onGround(int i) {
        Wheel wheel = wheel(i);
        return wheel != null && wheel.hasContact();
    }

    /** How far the suspension is pushed in: 0 fully out, 1 fully in. */
    public float suspensionCompression(int i) {
        Wheel wheel = wheel(i);
        WheelSettings spec = wheelSettings(i);
        if (wheel == null || spec == null) return 0f;
        float min = spec.getSuspensionMinLength();
        float travel = spec.getSuspensionMaxLength() - min;
        if (travel <= 1e-6f) return 0f;
        return clamp(1f - (wheel.getSuspensionLength() - min) / travel, 0f, 1f);
    }

    /** How much the tyre slips on the ground: the larger of its longitudinal and lateral slip. */
    public float slip(int i) {
        if (!(wheel(i) instanceof WheelWv tyre) || !tyre.hasContact()) return 0f;
        return Math.max(Math.abs(tyre.getLongitudinalSlip()), Math.abs(tyre.getLateralSlip()));
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : v > max ? max : v;
    }
}
