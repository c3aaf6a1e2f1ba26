/*
 * Stand-in for the Jolt JNI binding: read-only view of a single-precision vector.
 */
package com.github.branelia.joltjni.readonly;

public interface Vec3Arg {
    float getX();

    float getY();

    float getZ();
}
