/*
 * Stand-in for the Jolt JNI binding: what a new body starts with (Jolt's defaults where not set).
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.enumerate.EMotionQuality;
import com.github.branelia.joltjni.enumerate.EMotionType;
import com.github.branelia.joltjni.readonly.ConstShape;
import com.github.branelia.joltjni.readonly.Vec3Arg;

/**
 * Holds only the settings that the body code reads, with Jolt's defaults. Jolt's class also has
 * settings this one lacks and cannot take, such as a maximum angular velocity or a mass override.
 */
public class BodyCreationSettings {
    final ConstShape shape;
    final RVec3 position;
    final Quat rotation;
    final EMotionType motionType;
    final int objectLayer;
    float friction = 0.2f;
    float restitution;
    float linearDamping = 0.05f;
    float angularDamping = 0.05f;
    float gravityFactor = 1f;
    boolean allowSleeping = true;
    float maxLinearVelocity = 500f;
    EMotionQuality motionQuality = EMotionQuality.Discrete;
    final Vec3 linearVelocity = new Vec3();
    final Vec3 angularVelocity = new Vec3();

    public BodyCreationSettings(ConstShape shape, RVec3 position, Quat rotation, EMotionType motionType, int objectLayer) {
        this.shape = shape;
        this.position = new RVec3(position.xx(), position.yy(), position.zz());
        this.rotation = new Quat(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW());
        this.motionType = motionType;
        this.objectLayer = objectLayer;
    }

    public void setFriction(float friction) {
        this.friction = friction;
    }

    public void setRestitution(float restitution) {
        this.restitution = restitution;
    }

    public void setLinearDamping(float linearDamping) {
        this.linearDamping = linearDamping;
    }

    public void setAngularDamping(float angularDamping) {
        this.angularDamping = angularDamping;
    }

    public void setGravityFactor(float gravityFactor) {
        this.gravityFactor = gravityFactor;
    }

    public void setAllowSleeping(boolean allowSleeping) {
        this.allowSleeping = allowSleeping;
    }

    public void setMaxLinearVelocity(float maxLinearVelocity) {
        this.maxLinearVelocity = maxLinearVelocity;
    }

    public void setMotionQuality(EMotionQuality motionQuality) {
        this.motionQuality = motionQuality;
    }

    public void setLinearVelocity(Vec3Arg velocity) {
        linearVelocity.set(velocity.getX(), velocity.getY(), velocity.getZ());
    }

    public void setAngularVelocity(Vec3Arg velocity) {
        angularVelocity.set(velocity.getX(), velocity.getY(), velocity.getZ());
    }
}
