/*
 * Stand-in for the Jolt JNI binding: a job system handed to PhysicsSystem.update (the plain Java
 * integration runs on the calling thread).
 */
package com.github.branelia.joltjni;

public interface JobSystem {
}
