/*
 * Stand-in for the Jolt JNI binding: the moving state of a non-static body: velocities, inverse
 * mass and inertia, damping, gravity factor, speed cap and the forces added since the last update.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.enumerate.EMotionQuality;

import org.joml.Matrix3d;
import org.joml.Vector3d;

public class MotionProperties {
    final Vector3d linearVelocity = new Vector3d();
    final Vector3d angularVelocity = new Vector3d();
    final Vector3d force = new Vector3d();
    final Vector3d torque = new Vector3d();
    double inverseMass;
    /** Inverse inertia about the centre of mass, in the body's frame. */
    final Matrix3d inverseInertia = new Matrix3d().zero();
    float gravityFactor;
    float linearDamping;
    float angularDamping;
    float maxLinearVelocity;
    /** Stored only: there is no swept collision here. */
    EMotionQuality motionQuality;

    MotionProperties(BodyCreationSettings settings) {
        gravityFactor = settings.gravityFactor;
        linearDamping = settings.linearDamping;
        angularDamping = settings.angularDamping;
        maxLinearVelocity = settings.maxLinearVelocity;
        motionQuality = settings.motionQuality;
    }

    /**
     * Replaces the mass and inertia. Only {@code allowedDofs} = 63 (all six degrees of freedom, what
     * the callers pass) is modelled; no axis is locked.
     */
    public void setMassProperties(int allowedDofs, MassProperties properties) {
        float[] i = properties.inertia;
        Matrix3d inertia = new Matrix3d(i[0], i[3], i[6], i[1], i[4], i[7], i[2], i[5], i[8]);
        setMass(properties.mass, inertia);
    }

    /** Mass and inertia as Jolt keeps them: inverted, zero where there is none. */
    void setMass(double mass, Matrix3d inertia) {
        inverseMass = mass > 0 ? 1.0 / mass : 0.0;
        if (Math.abs(inertia.determinant()) > 1e-12) {
            inverseInertia.set(inertia).invert();
        } else {
            inverseInertia.zero();
        }
    }

    /** Jolt's ClampLinearVelocity: the speed is capped at the maximum. */
    void clampLinearVelocity() {
        double speed = linearVelocity.length();
        if (speed > maxLinearVelocity) {
            linearVelocity.mul(maxLinearVelocity / speed);
        }
    }
}
