/*
 * Stand-in for the Jolt JNI binding: read-only view of a collision shape (a shape or a counted
 * reference to one).
 */
package com.github.branelia.joltjni.readonly;

import com.github.branelia.joltjni.Vec3;

public interface ConstShape {
    /** The centre of mass in the shape's own coordinates. */
    Vec3 getCenterOfMass();
}
