/*
 * Stand-in for the Jolt JNI binding: an axis-aligned box, as returned for a body's world bounds.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.ConstAaBox;

class AaBox implements ConstAaBox {
    private final Vec3 min;
    private final Vec3 max;

    AaBox(Vec3 min, Vec3 max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public Vec3 getMin() {
        return new Vec3(min.getX(), min.getY(), min.getZ());
    }

    @Override
    public Vec3 getMax() {
        return new Vec3(max.getX(), max.getY(), max.getZ());
    }
}
