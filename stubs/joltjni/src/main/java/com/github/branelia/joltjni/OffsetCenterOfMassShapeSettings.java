/*
 * Stand-in for the Jolt JNI binding: settings that move a shape's centre of mass by an offset.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.ConstShape;
import com.github.branelia.joltjni.readonly.Vec3Arg;

import org.joml.Vector3d;

public class OffsetCenterOfMassShapeSettings extends ShapeSettings {
    private final Vector3d offset;
    private final ConstShape shape;

    public OffsetCenterOfMassShapeSettings(Vec3Arg offset, ConstShape shape) {
        this.offset = new Vector3d(offset.getX(), offset.getY(), offset.getZ());
        this.shape = shape;
    }

    @Override
    public ShapeResult create() {
        return ShapeResult.of(new OffsetCenterOfMassShape(Shape.of(shape), new Vector3d(offset)));
    }
}
