/*
 * Stand-in for the Jolt JNI binding: child shapes at positions and rotations about one centre of
 * mass. Static compounds and rotated/translated shapes (a single child) are built as this.
 */
package com.github.branelia.joltjni;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

class CompoundShape extends Shape {

    /** A child shape at a position and rotation in the compound's frame. */
    record Child(Vector3d position, Quaterniond rotation, Shape shape) {

        /** The child's centre of mass in the compound's frame. */
        Vector3d centerOfMass() {
            return rotation.transform(shape.centerOfMass()).add(position);
        }
    }

    final List<Child> children = new ArrayList<>();
    private final Vector3d centerOfMass;

    CompoundShape(List<Child> children, Vector3d centerOfMass) {
        this.children.addAll(children);
        this.centerOfMass = centerOfMass;
    }

    /** The mass-weighted centre of the children (zero when they have no mass), as Jolt's static compound. */
    static Vector3d massWeightedCentre(List<Child> children) {
        Vector3d sum = new Vector3d();
        double total = 0;
        for (Child child : children) {
            double mass = child.shape().mass();
            sum.fma(mass, child.centerOfMass());
            total += mass;
        }
        return total > 0 ? sum.div(total) : new Vector3d();
    }

    static Child child(Vec3 position, Quat rotation, Shape shape) {
        return new Child(new Vector3d(position.getX(), position.getY(), position.getZ()),
                new Quaterniond(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW()), shape);
    }

    @Override
    Vector3d centerOfMass() {
        return new Vector3d(centerOfMass);
    }

    @Override
    double mass() {
        double total = 0;
        for (Child child : children) {
            total += child.shape().mass();
        }
        return total;
    }

    /** Each child's inertia turned into place and moved to the compound's centre of mass. */
    @Override
    Matrix3d inertia() {
        Matrix3d total = new Matrix3d().zero();
        for (Child child : children) {
            Matrix3d turn = new Matrix3d().set(child.rotation());
            Matrix3d inertia = new Matrix3d(turn).mul(child.shape().inertia()).mul(turn.transpose());
            translate(inertia, child.shape().mass(), child.centerOfMass().sub(centerOfMass));
            total.add(inertia);
        }
        return total;
    }

    @Override
    void addBounds(Quaterniondc rotation, Vector3dc origin, double[] box) {
        for (Child child : children) {
            Vector3d at = rotation.transform(new Vector3d(child.position())).add(origin);
            child.shape().addBounds(rotation.mul(child.rotation(), new Quaterniond()), at, box);
        }
    }
}
