/*
 * Stand-in for the Jolt JNI binding: read-only view of an axis-aligned box.
 */
package com.github.branelia.joltjni.readonly;

import com.github.branelia.joltjni.Vec3;

public interface ConstAaBox {
    Vec3 getMin();

    Vec3 getMax();
}
