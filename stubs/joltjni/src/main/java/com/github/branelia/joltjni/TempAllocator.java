/*
 * Stand-in for the Jolt JNI binding: a scratch allocator handed to PhysicsSystem.update (unused by
 * the plain Java integration).
 */
package com.github.branelia.joltjni;

public interface TempAllocator {
}
