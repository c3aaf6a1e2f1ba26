/*
 * Stand-in for the Jolt JNI binding: a rigid body. Plain Java keeps its shape, pose (centre of mass
 * and rotation, as Jolt does), motion, flags and settings; PhysicsSystem.update integrates it.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.enumerate.EMotionType;
import com.github.branelia.joltjni.readonly.ConstAaBox;
import com.github.branelia.joltjni.readonly.Vec3Arg;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Body {
    /** Jolt's invalid body id (0xffffffff). */
    private static final int INVALID_ID = -1;
    private static final Body FIXED_TO_WORLD = new Body(INVALID_ID, null);

    private final int id;
    Shape shape;
    /** Null for a static body, which never moves. */
    final MotionProperties motion;
    /** World position of the centre of mass. */
    final Vector3d centerOfMass = new Vector3d();
    final Quaterniond rotation = new Quaterniond();
    private float friction;
    private float restitution;
    private final int objectLayer;
    final boolean allowSleeping;
    private CollisionGroup collisionGroup = new CollisionGroup();
    /** In a physics system (added and not removed). */
    boolean added;
    boolean active;
    /** Seconds spent below the sleep threshold. */
    float sleepTime;

    /** A body from settings, or (settings null) the static body that stands for the world. */
    Body(int id, BodyCreationSettings settings) {
        this.id = id;
        if (settings == null) {
            motion = null;
            objectLayer = 0;
            allowSleeping = true;
            return;
        }
        shape = Shape.of(settings.shape);
        rotation.set(settings.rotation.getX(), settings.rotation.getY(), settings.rotation.getZ(), settings.rotation.getW());
        centerOfMass.set(settings.position.xx(), settings.position.yy(), settings.position.zz())
                .add(rotation.transform(shape.centerOfMass()));
        friction = settings.friction;
        restitution = settings.restitution;
        objectLayer = settings.objectLayer;
        allowSleeping = settings.allowSleeping;
        if (settings.motionType == EMotionType.Static) {
            motion = null;
        } else {
            motion = new MotionProperties(settings);
            motion.setMass(shape.mass(), shape.inertia());
            Vec3 v = settings.linearVelocity;
            Vec3 w = settings.angularVelocity;
            motion.linearVelocity.set(v.getX(), v.getY(), v.getZ());
            motion.angularVelocity.set(w.getX(), w.getY(), w.getZ());
            motion.clampLinearVelocity();
        }
    }

    /** The body that stands for the static world in a constraint. */
    public static Body sFixedToWorld() {
        return FIXED_TO_WORLD;
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public float getFriction() {
        return friction;
    }

    public void setFriction(float friction) {
        this.friction = friction;
    }

    /** Adds a force (newtons) through the centre of mass, applied during the next update. */
    public void addForce(Vec3Arg force) {
        if (motion != null) {
            motion.force.add(force.getX(), force.getY(), force.getZ());
        }
    }

    /** Adds a torque (newton-metres), applied during the next update. */
    public void addTorque(Vec3Arg torque) {
        if (motion != null) {
            motion.torque.add(torque.getX(), torque.getY(), torque.getZ());
        }
    }

    public RVec3 getCenterOfMassPosition() {
        return new RVec3(centerOfMass.x, centerOfMass.y, centerOfMass.z);
    }

    /** The axis-aligned bounds of the shape at the body's current pose. */
    public ConstAaBox getWorldSpaceBounds() {
        Vector3d origin = position();
        double[] box = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        if (shape != null) {
            shape.addBounds(rotation, origin, box);
        }
        if (box[0] > box[3]) {
            // no geometry (an empty compound): a point at the body's position
            box = new double[]{origin.x, origin.y, origin.z, origin.x, origin.y, origin.z};
        }
        return new AaBox(new Vec3((float) box[0], (float) box[1], (float) box[2]),
                new Vec3((float) box[3], (float) box[4], (float) box[5]));
    }

    /** The motion properties, or null for a static body. */
    public MotionProperties getMotionProperties() {
        return motion;
    }

    public void setCollisionGroup(CollisionGroup group) {
        this.collisionGroup = group;
    }

    // ---- used by BodyInterface and PhysicsSystem

    /** The position of the shape's origin: the centre of mass less the rotated local centre. */
    Vector3d position() {
        Vector3d local = shape == null ? new Vector3d() : shape.centerOfMass();
        return centerOfMass.sub(rotation.transform(local), new Vector3d());
    }

    /** A world-space vector through the inverse world inertia. */
    Vector3d worldInverseInertia(Vector3d vector) {
        Vector3d local = rotation.transformInverse(new Vector3d(vector));
        motion.inverseInertia.transform(local);
        return rotation.transform(local);
    }

    /** A linear impulse through the centre of mass, or (at != null) at a world point. */
    void addImpulse(Vector3d impulse, Vector3d at) {
        motion.linearVelocity.fma(motion.inverseMass, impulse);
        if (at != null) {
            Vector3d arm = at.sub(centerOfMass, new Vector3d());
            motion.angularVelocity.add(worldInverseInertia(arm.cross(impulse)));
        }
    }

    void addAngularImpulse(Vector3d impulse) {
        motion.angularVelocity.add(worldInverseInertia(impulse));
    }

    /**
     * The shape's centre of mass moved from {@code previousCenterOfMass}: the centre of mass moves
     * with it so the body's origin stays put; the mass is recomputed from the shape if asked.
     */
    void shapeChanged(Shape next, Vector3d previousCenterOfMass, boolean updateMassProperties) {
        centerOfMass.add(rotation.transform(next.centerOfMass().sub(previousCenterOfMass)));
        shape = next;
        if (updateMassProperties && motion != null) {
            motion.setMass(shape.mass(), shape.inertia());
        }
    }

    /**
     * One integration step as Jolt's: gravity times the gravity factor and the accumulated force
     * and torque change the velocities, then damping (v *= max(0, 1 - c dt)) and the speed cap;
     * the centre of mass and rotation follow the new velocities.
     */
    void integrate(double dt, Vector3d gravity) {
        MotionProperties m = motion;
        m.linearVelocity.fma(dt * m.gravityFactor, gravity).fma(dt * m.inverseMass, m.force);
        m.angularVelocity.add(worldInverseInertia(m.torque).mul(dt));
        m.linearVelocity.mul(Math.max(0.0, 1.0 - m.linearDamping * dt));
        m.angularVelocity.mul(Math.max(0.0, 1.0 - m.angularDamping * dt));
        m.clampLinearVelocity();

        centerOfMass.fma(dt, m.linearVelocity);
        Vector3d turn = new Vector3d(m.angularVelocity).mul(dt);
        double angle = turn.length();
        if (angle > 1e-6) {
            rotation.premul(new Quaterniond().fromAxisAngleRad(turn.x / angle, turn.y / angle, turn.z / angle, angle))
                    .normalize();
        }
    }
}
