/*
 * Describes a physics body's starting pose, velocities, density, contact and damping values,
 * gravity factor and flags. at, rotated and moving copy their arguments into the final vector and
 * quaternion fields and return this, so the calls chain.
 */
package com.brarira.zarith.core.physics;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class BodySettings {
    /**
     * These are final and are filled in place, so a reference taken before a setter call sees the
     * new values.
     */
    public final Vector3d position = new Vector3d();
    public final Quaternionf rotation = new Quaternionf();
    public final Vector3f linearVelocity = new Vector3f();
    public final Vector3f angularVelocity = new Vector3f();

    public float density = 500f;

    public float friction = 0.6f;
    public float restitution = 0.1f;
    public float linearDamping = 0.05f;
    public float angularDamping = 0.1f;
    public float gravityFactor = 1f;

    public boolean awake = true;
    public boolean continuousCollision = true;
    public boolean passesSoftTerrain;

    public BodySettings at(double x, double y, double z) {
        position.set(x, y, z);
        return this;
    }

    public BodySettings rotated(Quaternionf q) {
        rotation.set(q);
        return this;
    }

    public BodySettings moving(Vector3f linear, Vector3f angular) {
        linearVelocity.set(linear);
        angularVelocity.set(angular);
        return this;
    }
}
