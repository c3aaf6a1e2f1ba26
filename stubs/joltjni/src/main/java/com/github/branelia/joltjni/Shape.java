/*
 * Stand-in for the Jolt JNI binding: the base of every shape here. Plain Java computes what Jolt
 * would: centre of mass, mass and inertia from densities, and world-space bounds at a pose.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.ConstShape;

import org.joml.Matrix3d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

abstract class Shape implements ConstShape {

    /** The centre of mass in the shape's own frame (a new vector). */
    abstract Vector3d centerOfMass();

    /** The mass implied by the shape's densities, kilograms. */
    abstract double mass();

    /** The inertia tensor about {@link #centerOfMass()}, in the shape's frame (a new matrix). */
    abstract Matrix3d inertia();

    /**
     * Grows {@code box} ({@code minX, minY, minZ, maxX, maxY, maxZ}) to contain this shape with its
     * origin at {@code origin}, turned by {@code rotation}.
     */
    abstract void addBounds(Quaterniondc rotation, Vector3dc origin, double[] box);

    @Override
    public Vec3 getCenterOfMass() {
        Vector3d c = centerOfMass();
        return new Vec3((float) c.x, (float) c.y, (float) c.z);
    }

    /** The shape behind a shape or a counted reference to one. */
    static Shape of(ConstShape shape) {
        return shape instanceof ShapeRefC ref ? ref.target : (Shape) shape;
    }

    /** Parallel axis: moves an inertia of the given mass by {@code d} (Jolt's MassProperties.Translate). */
    static void translate(Matrix3d inertia, double mass, Vector3dc d) {
        double xx = d.x() * d.x();
        double yy = d.y() * d.y();
        double zz = d.z() * d.z();
        inertia.m00 += mass * (yy + zz);
        inertia.m11 += mass * (xx + zz);
        inertia.m22 += mass * (xx + yy);
        double xy = -mass * d.x() * d.y();
        double xz = -mass * d.x() * d.z();
        double yz = -mass * d.y() * d.z();
        inertia.m01 += xy;
        inertia.m10 += xy;
        inertia.m02 += xz;
        inertia.m20 += xz;
        inertia.m12 += yz;
        inertia.m21 += yz;
    }
}
