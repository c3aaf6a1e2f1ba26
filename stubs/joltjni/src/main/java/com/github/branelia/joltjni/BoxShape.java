/*
 * Stand-in for the Jolt JNI binding: a solid box about its origin, half extents including the
 * convex radius, mass = density x volume (Jolt's default density 1000).
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.Vec3Arg;

import org.joml.Matrix3d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Mass, inertia and bounds are those of a solid box of the full half extents, as in Jolt. The
 * convex radius is only stored: Jolt uses it to round the box's edges in collision tests, and
 * checks that it fits within the half extents.
 */
public class BoxShape extends Shape {
    static final float DEFAULT_DENSITY = 1000f;

    private final float halfX;
    private final float halfY;
    private final float halfZ;
    private final float convexRadius;
    private final float density;

    public BoxShape(Vec3Arg halfExtents, float convexRadius) {
        this(halfExtents, convexRadius, DEFAULT_DENSITY);
    }

    BoxShape(Vec3Arg halfExtents, float convexRadius, float density) {
        this.halfX = halfExtents.getX();
        this.halfY = halfExtents.getY();
        this.halfZ = halfExtents.getZ();
        this.convexRadius = convexRadius;
        this.density = density;
    }

    @Override
    Vector3d centerOfMass() {
        return new Vector3d();
    }

    @Override
    double mass() {
        return 8.0 * halfX * halfY * halfZ * density;
    }

    @Override
    Matrix3d inertia() {
        double m = mass();
        double sx = 2.0 * halfX;
        double sy = 2.0 * halfY;
        double sz = 2.0 * halfZ;
        return new Matrix3d().zero().m00(m * (sy * sy + sz * sz) / 12.0)
                .m11(m * (sx * sx + sz * sz) / 12.0)
                .m22(m * (sx * sx + sy * sy) / 12.0);
    }

    @Override
    void addBounds(Quaterniondc rotation, Vector3dc origin, double[] box) {
        Vector3d ax = rotation.transform(new Vector3d(halfX, 0, 0));
        Vector3d ay = rotation.transform(new Vector3d(0, halfY, 0));
        Vector3d az = rotation.transform(new Vector3d(0, 0, halfZ));
        double ex = Math.abs(ax.x) + Math.abs(ay.x) + Math.abs(az.x);
        double ey = Math.abs(ax.y) + Math.abs(ay.y) + Math.abs(az.y);
        double ez = Math.abs(ax.z) + Math.abs(ay.z) + Math.abs(az.z);
        box[0] = Math.min(box[0], origin.x() - ex);
        box[1] = Math.min(box[1], origin.y() - ey);
        box[2] = Math.min(box[2], origin.z() - ez);
        box[3] = Math.max(box[3], origin.x() + ex);
        box[4] = Math.max(box[4], origin.y() + ey);
        box[5] = Math.max(box[5], origin.z() + ez);
    }
}
