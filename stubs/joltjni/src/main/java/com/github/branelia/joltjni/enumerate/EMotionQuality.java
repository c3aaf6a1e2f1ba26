/*
 * Stand-in for the Jolt JNI binding: a body's motion quality, stored only (there is no swept
 * collision here). Discrete is Jolt's default.
 */
package com.github.branelia.joltjni.enumerate;

public enum EMotionQuality {
    Discrete,
    LinearCast
}
