/*
 * Stand-in for the Jolt JNI binding: body operations by id. Unknown ids are ignored (reads give
 * zero), as Jolt does for ids it cannot lock; static bodies never move or wake.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.enumerate.EActivation;
import com.github.branelia.joltjni.readonly.ConstShape;
import com.github.branelia.joltjni.readonly.Vec3Arg;

import org.joml.Vector3d;

public class BodyInterface {
    private final PhysicsSystem system;

    BodyInterface(PhysicsSystem system) {
        this.system = system;
    }

    /** A new body, not yet added; null when the system's body limit is reached. */
    public Body createBody(BodyCreationSettings settings) {
        return system.createBody(settings);
    }

    public void addBody(int bodyId, EActivation activation) {
        Body body = system.bodies.get(bodyId);
        if (body == null) {
            return;
        }
        body.added = true;
        if (activation == EActivation.Activate) {
            activateBody(bodyId);
        }
    }

    /** Takes the body out of the simulation; it stops and stays until destroyed. */
    public void removeBody(int bodyId) {
        Body body = system.bodies.get(bodyId);
        if (body != null) {
            deactivateBody(bodyId);
            body.added = false;
        }
    }

    public void destroyBody(int bodyId) {
        system.bodies.remove(bodyId);
    }

    /** Wakes an added, non-static body. */
    public void activateBody(int bodyId) {
        Body body = system.bodies.get(bodyId);
        if (body != null && body.added && body.motion != null && !body.active) {
            body.active = true;
            body.sleepTime = 0f;
        }
    }

    /** Puts a body to sleep; as in Jolt its velocities are zeroed. */
    public void deactivateBody(int bodyId) {
        Body body = system.bodies.get(bodyId);
        if (body != null && body.active) {
            body.active = false;
            body.motion.linearVelocity.zero();
            body.motion.angularVelocity.zero();
        }
    }

    /** Writes the position of the shape's origin and the rotation. */
    public void getPositionAndRotation(int bodyId, RVec3 storeLocation, Quat storeRotation) {
        Body body = system.bodies.get(bodyId);
        if (body == null) {
            storeLocation.set(0, 0, 0);
            storeRotation.set(0f, 0f, 0f, 1f);
            return;
        }
        Vector3d position = body.position();
        storeLocation.set(position.x, position.y, position.z);
        storeRotation.set((float) body.rotation.x, (float) body.rotation.y, (float) body.rotation.z, (float) body.rotation.w);
    }

    public void getLinearVelocity(int bodyId, Vec3 storeResult) {
        MotionProperties m = motion(bodyId);
        store(m == null ? null : m.linearVelocity, storeResult);
    }

    public void getAngularVelocity(int bodyId, Vec3 storeResult) {
        MotionProperties m = motion(bodyId);
        store(m == null ? null : m.angularVelocity, storeResult);
    }

    /** Sets the velocity (capped at the body's maximum); a non-zero one wakes the body. */
    public void setLinearVelocity(int bodyId, float x, float y, float z) {
        MotionProperties m = motion(bodyId);
        if (m != null) {
            m.linearVelocity.set(x, y, z);
            m.clampLinearVelocity();
            wakeIfMoving(bodyId, m);
        }
    }

    /** Sets the angular velocity; a non-zero one wakes the body. */
    public void setAngularVelocity(int bodyId, Vec3Arg velocity) {
        MotionProperties m = motion(bodyId);
        if (m != null) {
            m.angularVelocity.set(velocity.getX(), velocity.getY(), velocity.getZ());
            wakeIfMoving(bodyId, m);
        }
    }

    public void setLinearAndAngularVelocity(int bodyId, Vec3Arg linear, Vec3Arg angular) {
        MotionProperties m = motion(bodyId);
        if (m != null) {
            m.linearVelocity.set(linear.getX(), linear.getY(), linear.getZ());
            m.clampLinearVelocity();
            m.angularVelocity.set(angular.getX(), angular.getY(), angular.getZ());
            wakeIfMoving(bodyId, m);
        }
    }

    /** A linear impulse through the centre of mass: v += J / m. Wakes the body. */
    public void addImpulse(int bodyId, Vec3Arg impulse) {
        Body body = movable(bodyId);
        if (body != null) {
            body.addImpulse(vector(impulse), null);
            activateBody(bodyId);
        }
    }

    /** A linear impulse at a world point: also w += I^-1 (r x J), r from the centre of mass. Wakes the body. */
    public void addImpulse(int bodyId, Vec3Arg impulse, RVec3 point) {
        Body body = movable(bodyId);
        if (body != null) {
            body.addImpulse(vector(impulse), new Vector3d(point.xx(), point.yy(), point.zz()));
            activateBody(bodyId);
        }
    }

    /** An angular impulse: w += I^-1 L, with the inertia in world space. Wakes the body. */
    public void addAngularImpulse(int bodyId, Vec3Arg impulse) {
        Body body = movable(bodyId);
        if (body != null) {
            body.addAngularImpulse(vector(impulse));
            activateBody(bodyId);
        }
    }

    public void setGravityFactor(int bodyId, float factor) {
        MotionProperties m = motion(bodyId);
        if (m != null) {
            m.gravityFactor = factor;
        }
    }

    /** Gives the body a new shape, keeping its origin where it is. */
    public void setShape(int bodyId, ConstShape shape, boolean updateMassProperties, EActivation activation) {
        Body body = system.bodies.get(bodyId);
        if (body == null) {
            return;
        }
        Shape next = Shape.of(shape);
        if (next != body.shape) {
            body.shapeChanged(next, body.shape.centerOfMass(), updateMassProperties);
        }
        if (activation == EActivation.Activate) {
            activateBody(bodyId);
        }
    }

    /** The body's shape was changed in place; its centre of mass was {@code previousCenterOfMass}. */
    public void notifyShapeChanged(int bodyId, Vec3Arg previousCenterOfMass, boolean updateMassProperties,
                                   EActivation activation) {
        Body body = system.bodies.get(bodyId);
        if (body == null) {
            return;
        }
        body.shapeChanged(body.shape, vector(previousCenterOfMass), updateMassProperties);
        if (activation == EActivation.Activate) {
            activateBody(bodyId);
        }
    }

    private Body movable(int bodyId) {
        Body body = system.bodies.get(bodyId);
        return body == null || body.motion == null ? null : body;
    }

    private MotionProperties motion(int bodyId) {
        Body body = system.bodies.get(bodyId);
        return body == null ? null : body.motion;
    }

    private void wakeIfMoving(int bodyId, MotionProperties m) {
        if (m.linearVelocity.lengthSquared() > 0 || m.angularVelocity.lengthSquared() > 0) {
            activateBody(bodyId);
        }
    }

    private static Vector3d vector(Vec3Arg v) {
        return new Vector3d(v.getX(), v.getY(), v.getZ());
    }

    private static void store(Vector3d value, Vec3 storeResult) {
        if (value == null) {
            storeResult.set(0f, 0f, 0f);
        } else {
            storeResult.set((float) value.x, (float) value.y, (float) value.z);
        }
    }
}
