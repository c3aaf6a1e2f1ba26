/*
 * Stand-in for the Jolt JNI binding: an inner shape moved by an offset and turned by a rotation;
 * its centre of mass is the offset plus the rotated inner centre.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.Vec3Arg;

import java.util.List;

public class RotatedTranslatedShapeSettings extends ShapeSettings {
    private final Vec3 offset;
    private final Quat rotation;
    private final ShapeSettings inner;

    public RotatedTranslatedShapeSettings(Vec3Arg offset, Quat rotation, ShapeSettings inner) {
        this.offset = new Vec3(offset.getX(), offset.getY(), offset.getZ());
        this.rotation = new Quat(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW());
        this.inner = inner;
    }

    @Override
    public ShapeResult create() {
        ShapeResult innerResult = inner.create();
        if (innerResult.hasError()) {
            return innerResult;
        }
        CompoundShape.Child child = CompoundShape.child(offset, rotation, innerResult.shape());
        return ShapeResult.of(new CompoundShape(List.of(child), child.centerOfMass()));
    }
}
