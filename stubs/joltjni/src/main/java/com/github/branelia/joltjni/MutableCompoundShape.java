/*
 * Stand-in for the Jolt JNI binding: a compound whose children can be added and removed. As in
 * Jolt, its centre of mass stays where it was created (the origin) as children change.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.ConstShape;
import com.github.branelia.joltjni.readonly.Vec3Arg;

import java.util.List;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class MutableCompoundShape extends CompoundShape {

    public MutableCompoundShape() {
        super(List.of(), new Vector3d());
    }

    public void addShape(Vec3Arg offset, Quat rotation, ConstShape shape) {
        children.add(new Child(new Vector3d(offset.getX(), offset.getY(), offset.getZ()),
                new Quaterniond(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW()),
                Shape.of(shape)));
    }

    public void removeShape(int index) {
        children.remove(index);
    }

    public ShapeRefC toRefC() {
        return new ShapeRefC(this);
    }
}
