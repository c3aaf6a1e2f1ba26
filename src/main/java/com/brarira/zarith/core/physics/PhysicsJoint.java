package com.brarira.zarith.core.physics;

import com.github.branelia.joltjni.HingeConstraint;
import com.github.branelia.joltjni.TwoBodyConstraintRef;
import com.github.branelia.joltjni.enumerate.EMotorState;

import org.joml.Vector3d;

/**
 * A connection between two {@link PhysicsBody}s, or one body and the world.
 * <p>
 * Hinges can be driven with {@link #setMotor(float, float)}.
 * <p>
 * A joint with no second body is pinned to the world.
 */
public final class PhysicsJoint {

    final PhysicsSpace space;
    final PhysicsBody a;
    final PhysicsBody b;          // null = pinned to the world
    final JointSettings settings; // mutable; the constraint is rebuilt from this
    TwoBodyConstraintRef constraint;
    boolean destroyed;

    private Object owner;

    PhysicsJoint(PhysicsSpace space, PhysicsBody a, PhysicsBody b, JointSettings settings) {
        this.space = space;
        this.a = a;
        this.b = b;
        this.settings = settings;
    }

    // -------------------------------------------------------------- identity

    public PhysicsBody bodyA() { return a; }

    /** The second body, or {@code null} if this joint is pinned to the world. */
    public PhysicsBody bodyB() { return b; }

    public boolean pinnedToWorld() { return b == null; }

    /** The other end relative to {@code self}; null when pinned to the world. */
    public PhysicsBody other(PhysicsBody self) { return self == a ? b : a; }

    /** A copy of this joint's settings. */
    public JointSettings settings() { return settings.copy(); }

    public JointSettings.Kind kind() { return settings.kind; }

    /** Caller-owned tag. */
    public Object owner() { return owner; }
    public void setOwner(Object owner) { this.owner = owner; }

    public boolean isDestroyed() { return destroyed; }

    /**
     * Current world position of this joint's two anchor points. Does nothing
     * once the joint is destroyed.
     *
     * @param outA receives where body A's anchor is now
     * @param outB receives where body B's anchor is now (the settings' anchor B
     *             as is, when pinned to the world)
     */
    public void worldAnchors(Vector3d outA, Vector3d outB) {
        if (destroyed) {
            return;
        }
        a.toWorld(settings.anchorA, outA);
        if (b == null) {
            outB.set(settings.anchorB);
        } else {
            b.toWorld(settings.anchorB, outB);
        }
    }

    // ---------------------------------------------------------------- motors

    /**
     * Drive a hinge. Has no effect on other joint kinds or a destroyed joint.
     *
     * @param speed     target angular speed in rad/s
     * @param maxTorque hardest the axis may push or pull, N*m;
     *                  pass 0 to turn the motor off
     */
    public void setMotor(float speed, float maxTorque) {
        if (destroyed || settings.kind != JointSettings.Kind.HINGE) {
            return;
        }
        boolean wasOn = settings.motorTorque > 0f;
        boolean nowOn = maxTorque > 0f;
        // Switching the motor on or off, or changing its torque, recreates the constraint.
        boolean rebuild = wasOn != nowOn || settings.motorTorque != maxTorque;
        settings.motorSpeed = speed;
        settings.motorTorque = maxTorque;
        if (rebuild) {
            space.rebuildJoint(this);
        } else if (constraint != null && constraint.getPtr() instanceof HingeConstraint hinge) {
            // Same mode, retarget in place.
            hinge.setMotorState(maxTorque > 0f ? EMotorState.Velocity : EMotorState.Off);
            hinge.setTargetAngularVelocity(speed);
        }
        a.activate();
        if (b != null) {
            b.activate();
        }
    }

    // ---------------------------------------------------------------- kill

    public void destroy() {
        space.destroyJoint(this);
    }
}
