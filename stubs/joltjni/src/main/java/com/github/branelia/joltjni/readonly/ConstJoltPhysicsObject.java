/*
 * Stand-in for the Jolt JNI binding: read-only view of a wrapped object, here only the type that
 * template/Result bounds its value by.
 */
package com.github.branelia.joltjni.readonly;

public interface ConstJoltPhysicsObject {
}
