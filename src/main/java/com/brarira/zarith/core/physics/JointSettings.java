/*
 * Describes a joint between two bodies: its kind, one anchor and one axis per body, length limits,
 * spring frequency and damping, motor speed and torque, and whether the joined bodies collide. of
 * and the builder methods set fields and return the instance so calls chain. copy gives a separate
 * instance whose vectors hold the same values.
 */
package com.brarira.zarith.core.physics;

import org.joml.Vector3d;
import org.joml.Vector3f;

public final class JointSettings {

    public enum Kind {
        WELD,
        BALL,
        HINGE,
        ROPE,
        SPRING
    }

    /**
     * Defaults to BALL when built with new rather than of.
     */
    public Kind kind = Kind.BALL;
    public final Vector3d anchorA = new Vector3d();
    public final Vector3d anchorB = new Vector3d();
    /**
     * Both axes default to +Y.
     */
    public final Vector3f axisA = new Vector3f(0f, 1f, 0f);
    public final Vector3f axisB = new Vector3f(0f, 1f, 0f);
    /**
     * minLength starts at 0 and maxLength at -1.
     */
    public float minLength, maxLength = -1f;
    public float frequency;
    public float damping = 0.5f;
    public float motorSpeed;
    public float motorTorque;
    public boolean collide;

    public static JointSettings of(Kind kind) {
        JointSettings settings = new JointSettings();
        settings.kind = kind;
        return settings;
    }

    public JointSettings anchors(double ax, double ay, double az, double bx, double by, double bz) {
        anchorA.set(ax, ay, az);
        anchorB.set(bx, by, bz);
        return this;
    }

    public JointSettings axes(float ax, float ay, float az, float bx, float by, float bz) {
        // Normalized, so only the direction matters: (0,2,0) is stored as (0,1,0).
        axisA.set(ax, ay, az).normalize();
        axisB.set(bx, by, bz).normalize();
        return this;
    }

    public JointSettings length(float min, float max) {
        this.minLength = min;
        this.maxLength = max;
        return this;
    }

    public JointSettings spring(float frequency, float damping) {
        this.frequency = frequency;
        this.damping = damping;
        return this;
    }

    public JointSettings motor(float speed, float torque) {
        this.motorSpeed = speed;
        this.motorTorque = torque;
        return this;
    }

    /**
     * Vectors are copied value by value into the copy's own final vectors, so changing the copy
     * leaves the original untouched.
     */
    public JointSettings copy() {
        JointSettings c = new JointSettings();
        c.kind = kind;
        c.anchorA.set(anchorA);
        c.anchorB.set(anchorB);
        c.axisA.set(axisA);
        c.axisB.set(axisB);
        c.minLength = minLength;
        c.maxLength = maxLength;
        c.frequency = frequency;
        c.damping = damping;
        c.motorSpeed = motorSpeed;
        c.motorTorque = motorTorque;
        c.collide = collide;
        return c;
    }
}
