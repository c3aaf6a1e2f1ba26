package com.brarira.zarith.core.physics;

import com.github.branelia.joltjni.Body;
import com.github.branelia.joltjni.BodyInterface;
import com.github.branelia.joltjni.MutableCompoundShape;
import com.github.branelia.joltjni.Quat;
import com.github.branelia.joltjni.RVec3;
import com.github.branelia.joltjni.Vec3;
import com.github.branelia.joltjni.readonly.ConstAaBox;
import com.github.branelia.joltjni.readonly.ConstShape;
import com.github.branelia.joltjni.readonly.Vec3Arg;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A rigid body in a {@link PhysicsSpace}, wrapping a Jolt {@link Body}. A handle
 * is live only while {@link #isDestroyed()} is false, and must be dropped after
 * {@link #destroy()}.
 *
 * <p>State is exchanged via caller-allocated outputs; the accessors that return a
 * {@link Vector3f} take it as the {@code out} argument. Each read pulls the body's
 * current Jolt state.
 */
public final class PhysicsBody {
    final PhysicsSpace space;
    final Body body;
    final int id;                      // cached Jolt body id
    float mass;
    float density;
    /** Centre of mass in the body's local frame. */
    private final Vector3f localCenterOfMass = new Vector3f();
    boolean destroyed;

    /** Baseline gravity factor, restored when the body is no longer held. */
    float baseGravityFactor;
    /** Terrain sections currently acquired on this body's behalf (long-packed). */
    final LongOpenHashSet acquiredTerrain = new LongOpenHashSet();
    /** Terrain region bounds for this body. */
    int regionMinX, regionMinY, regionMinZ, regionMaxX, regionMaxY, regionMaxZ;
    boolean hasRegion;
    int nextValidateTick;
    int validatePhase;
    /** Optional opaque back-reference (ignored by the engine). */
    private Object owner;
    /** Joints this body takes part in. */
    final List<PhysicsJoint> joints = new ArrayList<>(0);
    /** The vehicle driving this body, if any. */
    PhysicsVehicle vehicle;
    /** Scratch for getPositionAndRotation / per-call allocation avoidance. */
    private final RVec3 scratchLocation = new RVec3();
    private final Quat scratchRotation = new Quat();
    private final Vec3 scratchVector = new Vec3();

    /** The parts baked into this body's shape. */
    MutableCompoundShape parts;
    ConstShape[] partShapes;      // child shapes
    int[] partNumbers;            // part numbers (null = no parts)
    float[][] partPoses;          // each part's pose
    int partBase;
    boolean partsDirty;           // set when new parts were taken

    PhysicsBody(PhysicsSpace space, Body body, float mass, float gravityFactor) {
        this.space = space;
        this.body = body;
        this.id = body.getId();
        this.mass = mass;
        this.baseGravityFactor = gravityFactor;
    }

    /** The space this body lives in. */
    public PhysicsSpace space() {
        return space;
    }

    /** The opaque back-reference set via {@link #setOwner}, or null. */
    public Object owner() {
        return owner;
    }

    /** Set an opaque back-reference (e.g. the entity driving this body); ignored by the engine. */
    public void setOwner(Object owner) {
        this.owner = owner;
    }

    /** Whether this body has been destroyed (the handle must not be used afterwards). */
    public boolean isDestroyed() {
        return destroyed;
    }

    /** The body's mass in kilograms. */
    public float mass() {
        return mass;
    }

    /** The shape's centre of mass, as reported by the shape. */
    final Vec3 shapeCentre = new Vec3();

    /** Take ownership of an assembly: its parts shape and children. */
    void takeParts(MutableCompoundShape parts, ConstShape[] shapes, int[] numbers, int base) {
        // New parts start at the identity pose; a part whose number matches a
        // previous part inherits that part's pose.
        float[][] poses = null;
        if (numbers != null) {
            poses = new float[numbers.length][];
            for (int i = 0; i < numbers.length; i++) {
                poses[i] = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 1f};
                if (partNumbers != null) {
                    for (int j = 0; j < partNumbers.length; j++) {
                        if (partNumbers[j] == numbers[i]) poses[i] = partPoses[j].clone();
                    }
                }
            }
        }
        this.parts = parts;
        this.partShapes = shapes;
        this.partNumbers = numbers;
        this.partPoses = poses;
        this.partBase = base;
        this.partsDirty = numbers != null;
    }

    /** Record a new shape's mass and centre of mass. */
    void setShape(ConstShape shape, float mass) {
        this.mass = mass;
        Vec3 com = shape.getCenterOfMass();
        shapeCentre.set(com.getX(), com.getY(), com.getZ());
        localCenterOfMass.set(com.getX(), com.getY(), com.getZ());
    }

    /** The shape's centre of mass in local coordinates. */
    public Vector3f localCenterOfMass() {
        return localCenterOfMass;
    }

    private BodyInterface bodies() {
        return space.bodyInterface();
    }

    /**
     * Reads the body's pose.
     *
     * @param positionOut written with the world-space position (metres)
     * @param rotationOut written with the unit orientation quaternion
     */
    public void readPose(Vector3d positionOut, Quaternionf rotationOut) {
        if (destroyed) return;
        bodies().getPositionAndRotation(id, scratchLocation, scratchRotation);
        positionOut.set(scratchLocation.xx(), scratchLocation.yy(), scratchLocation.zz());
        rotationOut.set(scratchRotation.getX(), scratchRotation.getY(),
                scratchRotation.getZ(), scratchRotation.getW());
    }

    /**
     * Transform a point from the body's local frame to world space.
     *
     * @param local a point in body-local coordinates
     * @param out   written with the world-space point
     * @return {@code out}
     */
    public Vector3d toWorld(Vector3d local, Vector3d out) {
        if (destroyed) return out.set(local);
        bodies().getPositionAndRotation(id, scratchLocation, scratchRotation);
        Vector3f v = new Quaternionf(scratchRotation.getX(), scratchRotation.getY(),
                scratchRotation.getZ(), scratchRotation.getW())
                .transform(new Vector3f((float) local.x, (float) local.y, (float) local.z));
        return out.set(scratchLocation.xx() + v.x, scratchLocation.yy() + v.y, scratchLocation.zz() + v.z);
    }

    /**
     * Rotate a direction from the body's local frame into world space (no offset).
     *
     * @param local a direction in body-local coordinates
     * @param out   written with the world-space direction
     * @return {@code out}
     */
    public Vector3f toWorldDirection(Vector3f local, Vector3f out) {
        if (destroyed) return out.set(local);
        bodies().getPositionAndRotation(id, scratchLocation, scratchRotation);
        return new Quaternionf(scratchRotation.getX(), scratchRotation.getY(),
                scratchRotation.getZ(), scratchRotation.getW()).transform(local, out);
    }

    /**
     * Transform a world-space point into the body's local frame.
     *
     * @param out written with the body-local point
     * @return {@code out}
     */
    public Vector3d toLocal(double x, double y, double z, Vector3d out) {
        if (destroyed) return out.set(x, y, z);
        bodies().getPositionAndRotation(id, scratchLocation, scratchRotation);
        Vector3f v = new Quaternionf(scratchRotation.getX(), scratchRotation.getY(),
                scratchRotation.getZ(), scratchRotation.getW())
                .transformInverse(new Vector3f(
                        (float) (x - scratchLocation.xx()),
                        (float) (y - scratchLocation.yy()),
                        (float) (z - scratchLocation.zz())));
        return out.set(v.x, v.y, v.z);
    }

    /** The joints attached to this body (read-only). */
    public List<PhysicsJoint> joints() {
        return Collections.unmodifiableList(joints);
    }

    /** The vehicle driving this body, or {@code null} if it is not a vehicle. */
    public PhysicsVehicle vehicle() {
        return vehicle;
    }

    /**
     * The world-space centre of mass (differs from the pose origin whenever the
     * collision shape is offset from the mass frame).
     *
     * @param out written with the world-space centre of mass
     */
    public void centerOfMass(Vector3d out) {
        if (destroyed) return;
        RVec3 com = body.getCenterOfMassPosition();
        out.set(com.xx(), com.yy(), com.zz());
    }

    /**
     * The linear velocity in metres per second.
     *
     * @param out written with the linear velocity
     * @return {@code out}
     */
    public Vector3f linearVelocity(Vector3f out) {
        if (destroyed) return out.zero();
        bodies().getLinearVelocity(id, scratchVector);
        return out.set(scratchVector.getX(), scratchVector.getY(), scratchVector.getZ());
    }

    /**
     * The angular velocity in radians per second.
     *
     * @param out written with the angular velocity
     * @return {@code out}
     */
    public Vector3f angularVelocity(Vector3f out) {
        if (destroyed) return out.zero();
        bodies().getAngularVelocity(id, scratchVector);
        return out.set(scratchVector.getX(), scratchVector.getY(), scratchVector.getZ());
    }

    /** Sets the linear velocity in metres per second (activates a sleeping body). */
    public void setLinearVelocity(float x, float y, float z) {
        if (destroyed) return;
        bodies().activateBody(id);
        bodies().setLinearVelocity(id, x, y, z);
    }

    /** Sets the angular velocity in radians per second (activates a sleeping body). */
    public void setAngularVelocity(float x, float y, float z) {
        if (destroyed) return;
        bodies().activateBody(id);
        bodies().setAngularVelocity(id, new Vec3(x, y, z));
    }

    /** Adds to the linear velocity in metres per second (activates a sleeping body). */
    public void addVelocity(float dx, float dy, float dz) {
        if (destroyed) return;
        bodies().getLinearVelocity(id, scratchVector);
        setLinearVelocity(scratchVector.getX() + dx, scratchVector.getY() + dy, scratchVector.getZ() + dz);
    }

    /** Adds to the angular velocity in radians per second (activates a sleeping body). */
    public void addAngularVelocity(float dx, float dy, float dz) {
        if (destroyed) return;
        bodies().getAngularVelocity(id, scratchVector);
        setAngularVelocity(scratchVector.getX() + dx, scratchVector.getY() + dy, scratchVector.getZ() + dz);
    }

    /** Sets both velocities at once (activates a sleeping body). */
    public void setVelocities(Vector3f linear, Vector3f angular) {
        if (destroyed) return;
        bodies().activateBody(id);
        bodies().setLinearAndAngularVelocity(id,
                new Vec3(linear.x, linear.y, linear.z), new Vec3(angular.x, angular.y, angular.z));
    }

    /** Adds an instantaneous linear and angular impulse. */
    public void addImpulses(Vector3f linear, Vector3f angular) {
        if (destroyed) return;
        bodies().activateBody(id);
        bodies().addImpulse(id, new Vec3(linear.x, linear.y, linear.z));
        bodies().addAngularImpulse(id, new Vec3(angular.x, angular.y, angular.z));
    }

    /**
     * Adds an instantaneous linear impulse applied at a world point, so it also
     * adds torque about the centre of mass.
     *
     * @param x,y,z  impulse along each axis, in newton-seconds
     * @param atX,atY,atZ  the world point the impulse is applied at
     */
    public void addImpulse(float x, float y, float z, double atX, double atY, double atZ) {
        if (destroyed) return;
        bodies().activateBody(id);
        bodies().addImpulse(id, new Vec3(x, y, z), new RVec3(atX, atY, atZ));
    }

    /**
     * Adds a force (newtons) and torque (newton-metres) to the body.
     *
     * <p>Ignored when the body is destroyed or asleep, so it never wakes a
     * sleeping body.
     */
    public void addForceAndTorque(float fx, float fy, float fz,
                                  float tx, float ty, float tz) {
        if (destroyed || !body.isActive()) return;
        body.addForce(new Vec3(fx, fy, fz));
        body.addTorque(new Vec3(tx, ty, tz));
    }

    /**
     * Steer the centre of mass toward a target point by setting the linear
     * velocity directly, and damp the angular velocity.
     *
     * @param responsiveness metres-per-second of desired motion per metre of
     *                       position error
     * @param maxSpeed       the speed cap in metres per second
     */
    public void driveTowards(double targetX, double targetY, double targetZ,
                             float responsiveness, float maxSpeed) {
        if (destroyed) return;
        RVec3 com = body.getCenterOfMassPosition();
        float vx = (float) (targetX - com.xx()) * responsiveness;
        float vy = (float) (targetY - com.yy()) * responsiveness;
        float vz = (float) (targetZ - com.zz()) * responsiveness;
        float speed = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (speed > maxSpeed) {
            float s = maxSpeed / speed;
            vx *= s;
            vy *= s;
            vz *= s;
        }
        setLinearVelocity(vx, vy, vz);
        // gently tame spin so tumbling settles
        bodies().getAngularVelocity(id, scratchVector);
        bodies().setAngularVelocity(id, new Vec3(scratchVector.getX() * 0.8f,
                scratchVector.getY() * 0.8f, scratchVector.getZ() * 0.8f));
    }

    /**
     * Holds the body weightless while it is carried, or restores its baseline
     * gravity factor on release.
     */
    public void setHeld(boolean held) {
        if (destroyed) return;
        bodies().setGravityFactor(id, held ? 0f : baseGravityFactor);
        bodies().activateBody(id);
    }

    /**
     * Sets the baseline gravity scale (1 = full gravity, 0 = ignore gravity).
     */
    public void setGravityFactor(float factor) {
        if (destroyed) return;
        baseGravityFactor = factor;
        bodies().setGravityFactor(id, factor);
        bodies().activateBody(id);
    }

    /** The surface friction coefficient (0 when destroyed). */
    public float friction() {
        return destroyed ? 0f : body.getFriction();
    }

    /** Sets the surface friction coefficient (clamped to {@code >= 0}). */
    public void setFriction(float friction) {
        if (destroyed) return;
        body.setFriction(Math.max(0f, friction));
    }

    /** Whether the body is awake (not sleeping) and so stepping. */
    public boolean isActive() {
        return !destroyed && body.isActive();
    }

    /** Wakes the body. */
    public void activate() {
        if (destroyed) return;
        bodies().activateBody(id);
    }

    /** Lets the body sleep. */
    public void deactivate() {
        if (destroyed) return;
        bodies().deactivateBody(id);
    }

    /**
     * The body's world-space axis-aligned bounds.
     *
     * @return {@code [minX, minY, minZ, maxX, maxY, maxZ]}
     */
    public double[] bounds() {
        if (destroyed) return new double[6];
        ConstAaBox box = body.getWorldSpaceBounds();
        Vec3Arg min = box.getMin();
        Vec3Arg max = box.getMax();
        return new double[]{min.getX(), min.getY(), min.getZ(), max.getX(), max.getY(), max.getZ()};
    }

    /** Destroys this body. The handle must not be used afterwards. */
    public void destroy() {
        space.destroyBody(this);
    }
}
