/*
 * Stand-in for the Jolt JNI binding: an inner shape whose centre of mass is moved by an offset;
 * geometry unchanged, mass properties translated by the offset as Jolt does.
 */
package com.github.branelia.joltjni;

import org.joml.Matrix3d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

class OffsetCenterOfMassShape extends Shape {
    private final Shape inner;
    private final Vector3d offset;

    OffsetCenterOfMassShape(Shape inner, Vector3d offset) {
        this.inner = inner;
        this.offset = offset;
    }

    @Override
    Vector3d centerOfMass() {
        return inner.centerOfMass().add(offset);
    }

    @Override
    double mass() {
        return inner.mass();
    }

    @Override
    Matrix3d inertia() {
        Matrix3d inertia = inner.inertia();
        translate(inertia, inner.mass(), offset);
        return inertia;
    }

    @Override
    void addBounds(Quaterniondc rotation, Vector3dc origin, double[] box) {
        inner.addBounds(rotation, origin, box);
    }
}
