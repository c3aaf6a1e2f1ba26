/*
 * Stand-in for the Jolt JNI binding: static bodies never move, dynamic ones are integrated.
 */
package com.github.branelia.joltjni.enumerate;

public enum EMotionType {
    Static,
    Dynamic
}
