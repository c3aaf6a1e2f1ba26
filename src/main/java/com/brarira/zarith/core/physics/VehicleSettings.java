package com.brarira.zarith.core.physics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The knobs that turn a hull into a car: the wheel layout and the shape of the drivetrain.
 * Mutable so a gameplay layer can tweak it. Fields are in metres, radians, seconds and
 * metric units unless said otherwise.
 *
 * <p>The {@code float[]} methods let a harness store the whole card alongside a body
 * without importing anything but the core.
 */
public final class VehicleSettings {

    /** The shape of the ride. */
    public enum Kind {
        CAR,
        MOTORCYCLE,
        TRACKED
    }

    /** Which ride model this is. Defaults to the car. */
    public Kind kind = Kind.CAR;

    // ---- Geometry ----
    /** Radius of the wheels, unless a wheel overrides it. */
    public float wheelRadius = 0.5f;
    public float wheelWidth = 0.4f;
    /** Suspension travel limits. */
    public float suspensionMin = 0.05f;
    public float suspensionMax = 0.45f;
    /** Spring tuning. */
    public float suspensionFrequency = 1.6f;
    public float suspensionDamping = 0.5f;

    // ---- Steering ----
    /** Full lock for front wheels, in radians. */
    public float maxSteerAngle = 0.55f;

    // ---- Drivetrain ----
    public float engineTorque = 450.0f;
    public float brakeTorque = 1500.0f;
    public float handBrakeTorque = 4000.0f;
    public float maxRpm = 6000.0f;
    /** {@code NaN} when unset. */
    public float engineInertia = Float.NaN;
    /** Anti-roll stiffness; 0 disables it. */
    public float antiRoll = 0.0f;
    public float limitedSlipRatio = 1.4f;
    /** Centre differential slip ratio, or {@code NaN} to use {@link #limitedSlipRatio}. */
    public float centerSlipRatio = Float.NaN;
    public float differentialRatio = 3.42f;
    /** Forward gear ratios. */
    public float[] gearRatios = { 2.66f, 1.78f, 1.30f, 1.00f, 0.74f };
    /** Reverse ratios. */
    public float[] reverseGearRatios = { -2.90f };
    public boolean manualGearbox;
    /** Seconds spent with no gear, every shift. */
    public float shiftTime = 0.25f;
    public float steerFalloffSpeed = 0.0f;
    /** How fast the wheels chase the steer target, and how fast they recentre. */
    public float steerRate = 3.0f;
    public float steerReturnRate = 5.0f;

    // ---- Driver feel ----
    public float throttleRate = 4.0f;
    public float maxTilt = (float) Math.toRadians(60.0);
    public float maxLean = (float) Math.toRadians(45.0);
    public float caster = (float) Math.toRadians(25.0);

    final List<Wheel> wheels = new ArrayList<>();

    /** Version written as the first entry of {@link #toArray()}. */
    public static final int ARRAY_VERSION = 1;

    // ---- Wheels ----

    public static final class Wheel {
        public final float x;
        public final float y;
        public final float z;
        /** Whether this is a front wheel. */
        public final boolean front;

        /** Radius, or {@code NaN} to inherit the vehicle's. */
        public float radius = Float.NaN;
        /** Width, or {@code NaN} to inherit the vehicle's. */
        public float width = Float.NaN;
        /** Suspension travel, or {@code NaN} to inherit the vehicle's. */
        public float suspensionMin = Float.NaN;
        public float suspensionMax = Float.NaN;
        /** Spring frequency and damping, or {@code NaN} to inherit the vehicle's. */
        public float suspensionFrequency = Float.NaN;
        public float suspensionDamping = Float.NaN;
        /** Spring preload on this wheel, in metres. */
        public float suspensionPreload = 0.0f;
        /** Full-lock angle, or {@code NaN} to inherit the vehicle's. */
        public float steer = Float.NaN;
        /** Share of the engine torque. */
        public float drive = 1.0f;
        /** Brake torque for this wheel, or {@code NaN} to inherit the vehicle's. */
        public float brakeTorque = Float.NaN;
        /** Handbrake torque, or {@code NaN} to inherit the vehicle's. */
        public float handBrakeTorque = Float.NaN;
        public float grip = 1f;

        Wheel(float x, float y, float z, boolean front) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.front = front;
        }

        public Wheel radius(float v) {
            this.radius = v;
            return this;
        }

        public Wheel width(float v) {
            this.width = v;
            return this;
        }

        public Wheel suspension(float min, float max, float frequency, float damping) {
            this.suspensionMin = min;
            this.suspensionMax = max;
            this.suspensionFrequency = frequency;
            this.suspensionDamping = damping;
            return this;
        }

        public Wheel preload(float v) {
            this.suspensionPreload = v;
            return this;
        }

        public Wheel steer(float v) {
            this.steer = v;
            return this;
        }

        public Wheel drive(float share) {
            this.drive = share;
            return this;
        }

        public Wheel brakes(float brake, float handBrake) {
            this.brakeTorque = brake;
            this.handBrakeTorque = handBrake;
            return this;
        }

        public Wheel grip(float v) {
            this.grip = v;
            return this;
        }

        /** The same record as a sixteen-float array. */
        public float[] toArray() {
            return new float[] {
                x, y, z, front ? 1f : 0f,
                radius, width,
                suspensionMin, suspensionMax, suspensionFrequency, suspensionDamping, suspensionPreload,
                steer, drive, brakeTorque, handBrakeTorque, grip
            };
        }
        public static final int ARRAY_LENGTH = 16;
    }

    /**
     * Adds a wheel at this point in body space. The returned record takes per-wheel
     * overrides for anything a single vehicle-wide value cannot say.
     */
    public Wheel addWheel(float x, float y, float z, boolean front) {
        Wheel wheel = new Wheel(x, y, z, front);
        this.wheels.add(wheel);
        return wheel;
    }

    /** Adds a wheel and returns the settings, so a layout reads as one chain. */
    public VehicleSettings wheel(float x, float y, float z, boolean front) {
        this.addWheel(x, y, z, front);
        return this;
    }

    /** Adds a wheel from its array form; overrides are read only from a full-length array. */
    public Wheel addWheel(float[] xs) {
        Wheel wheel = this.addWheel(xs[0], xs[1], xs[2], xs.length > 3 && xs[3] != 0);
        if (xs.length >= Wheel.ARRAY_LENGTH) {
            wheel.radius = xs[4];
            wheel.width = xs[5];
            wheel.suspensionMin = xs[6];
            wheel.suspensionMax = xs[7];
            wheel.suspensionFrequency = xs[8];
            wheel.suspensionDamping = xs[9];
            wheel.suspensionPreload = xs[10];
            wheel.steer = xs[11];
            wheel.drive = xs[12];
            wheel.brakeTorque = xs[13];
            wheel.handBrakeTorque = xs[14];
            wheel.grip = xs[15];
        }
        return wheel;
    }

    /**
     * The settings as plain numbers, for anything that stores or ships them. The wheel layout
     * and gear ratios are not included.
     */
    public float[] toArray() {
        return new float[] {
            ARRAY_VERSION,
            this.kind.ordinal(),
            this.wheelRadius, this.wheelWidth,
            this.suspensionMin, this.suspensionMax, this.suspensionFrequency, this.suspensionDamping,
            this.maxSteerAngle, this.engineTorque, this.brakeTorque, this.handBrakeTorque,
            this.maxRpm, this.antiRoll, this.limitedSlipRatio, this.differentialRatio,
            this.manualGearbox ? 1f : 0f, this.shiftTime,
            this.steerFalloffSpeed, this.steerRate, this.steerReturnRate, this.throttleRate,
            this.maxTilt, this.maxLean, this.caster, this.centerSlipRatio,
            this.engineInertia
        };
    }

    /**
     * Reads back whatever {@link #toArray()} wrote. Missing or non-finite entries keep the
     * current value, so shorter arrays still load.
     */
    public VehicleSettings readArray(float[] t) {
        int reading = 0;
        if (t.length < 2 || t[reading++] < 1f) {
            return this;
        }
        Kind[] kinds = Kind.values();
        this.kind = kinds[Math.max(0, Math.min(kinds.length - 1, (int) t[reading++]))];
        float[] numbers = {
            this.wheelRadius, this.wheelWidth,
            this.suspensionMin, this.suspensionMax, this.suspensionFrequency, this.suspensionDamping,
            this.maxSteerAngle, this.engineTorque, this.brakeTorque, this.handBrakeTorque,
            this.maxRpm, this.antiRoll, this.limitedSlipRatio, this.differentialRatio,
            this.manualGearbox ? 1f : 0f, this.shiftTime,
            this.steerFalloffSpeed, this.steerRate, this.steerReturnRate, this.throttleRate,
            this.maxTilt, this.maxLean, this.caster, this.centerSlipRatio,
            this.engineInertia
        };
        for (int i = 0; i < numbers.length && reading < t.length; i++, reading++) {
            if (Float.isFinite(t[reading])) {
                numbers[i] = t[reading];
            }
        }
        this.wheelRadius = numbers[0];
        this.wheelWidth = numbers[1];
        this.suspensionMin = numbers[2];
        this.suspensionMax = numbers[3];
        this.suspensionFrequency = numbers[4];
        this.suspensionDamping = numbers[5];
        this.maxSteerAngle = numbers[6];
        this.engineTorque = numbers[7];
        this.brakeTorque = numbers[8];
        this.handBrakeTorque = numbers[9];
        this.maxRpm = numbers[10];
        this.antiRoll = numbers[11];
        this.limitedSlipRatio = numbers[12];
        this.differentialRatio = numbers[13];
        this.manualGearbox = numbers[14] != 0f;
        this.shiftTime = numbers[15];
        this.steerFalloffSpeed = numbers[16];
        this.steerRate = numbers[17];
        this.steerReturnRate = numbers[18];
        this.throttleRate = numbers[19];
        this.maxTilt = numbers[20];
        this.maxLean = numbers[21];
        this.caster = numbers[22];
        this.centerSlipRatio = numbers[23];
        this.engineInertia = numbers[24];
        return this;
    }

    /** The wheels as one {@code [x, y, z, front]} record each, in body space. */
    public List<float[]> wheels() {
        List<float[]> out = new ArrayList<>(this.wheels.size());
        for (Wheel w : this.wheels) {
            out.add(new float[] { w.x, w.y, w.z, w.front ? 1f : 0f });
        }
        return Collections.unmodifiableList(out);
    }

    /** The wheel records themselves, overrides and all. */
    public List<Wheel> wheelSpecs() {
        return Collections.unmodifiableList(this.wheels);
    }

    /** How many wheels there are. */
    public int wheelCount() {
        return this.wheels.size();
    }

    /** The wheel's radius: its own if set, else the vehicle's. */
    public float radiusOf(int wheel) {
        return pick(this.wheels.get(wheel).radius, this.wheelRadius);
    }

    public float widthOf(int wheel) {
        return pick(this.wheels.get(wheel).width, this.wheelWidth);
    }

    public float suspensionMinOf(int wheel) {
        return pick(this.wheels.get(wheel).suspensionMin, this.suspensionMin);
    }

    public float suspensionMaxOf(int wheel) {
        return pick(this.wheels.get(wheel).suspensionMax, this.suspensionMax);
    }

    public float suspensionFrequencyOf(int wheel) {
        return pick(this.wheels.get(wheel).suspensionFrequency, this.suspensionFrequency);
    }

    public float suspensionDampingOf(int wheel) {
        return pick(this.wheels.get(wheel).suspensionDamping, this.suspensionDamping);
    }

    /** Full-lock angle: the wheel's own, else the vehicle's on a front wheel and none elsewhere. */
    public float steerOf(int wheel) {
        Wheel w = this.wheels.get(wheel);
        return pick(w.steer, w.front ? this.maxSteerAngle : 0f);
    }

    public float brakeTorqueOf(int wheel) {
        return pick(this.wheels.get(wheel).brakeTorque, this.brakeTorque);
    }

    /** The centre slip ratio, falling back to {@link #limitedSlipRatio}. */
    public float centerSlipRatio() {
        return pick(this.centerSlipRatio, this.limitedSlipRatio);
    }

    /** Handbrake torque: the wheel's own, else none on a front wheel and the vehicle's elsewhere. */
    public float handBrakeTorqueOf(int wheel) {
        Wheel w = this.wheels.get(wheel);
        return pick(w.handBrakeTorque, w.front ? 0f : this.handBrakeTorque);
    }

    private static float pick(float wheelValue, float vehicleValue) {
        return Float.isNaN(wheelValue) ? vehicleValue : wheelValue;
    }
}
