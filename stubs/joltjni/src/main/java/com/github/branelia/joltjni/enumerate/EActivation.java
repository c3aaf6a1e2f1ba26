/*
 * Stand-in for the Jolt JNI binding: whether adding or changing a body wakes it.
 */
package com.github.branelia.joltjni.enumerate;

public enum EActivation {
    Activate,
    DontActivate
}
