/*
 * Stand-in for the Jolt JNI binding: the base of settings for two-body constraints, with the space
 * and the two attachment points they all take.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.enumerate.EConstraintSpace;

public abstract class TwoBodyConstraintSettings {
    EConstraintSpace space = EConstraintSpace.LocalToBodyCOM;
    final RVec3 point1 = new RVec3();
    final RVec3 point2 = new RVec3();

    TwoBodyConstraintSettings() {
    }

    public void setSpace(EConstraintSpace space) {
        this.space = space;
    }

    public void setPoint1(RVec3 point) {
        point1.set(point.xx(), point.yy(), point.zz());
    }

    public void setPoint2(RVec3 point) {
        point2.set(point.xx(), point.yy(), point.zz());
    }

    /** A new constraint between the two bodies (use Body.sFixedToWorld() for the world). */
    public abstract TwoBodyConstraint create(Body body1, Body body2);
}
