/*
 * Stand-in for the Jolt JNI binding: a counted reference to a shape (plain Java reference).
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.ConstShape;

public class ShapeRefC implements ConstShape {
    final Shape target;

    ShapeRefC(Shape target) {
        this.target = target;
    }

    @Override
    public Vec3 getCenterOfMass() {
        return target.getCenterOfMass();
    }
}
