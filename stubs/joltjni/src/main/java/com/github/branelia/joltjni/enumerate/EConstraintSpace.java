/*
 * Stand-in for the Jolt JNI binding: the space constraint points and axes are given in
 * (LocalToBodyCOM is Jolt's default).
 */
package com.github.branelia.joltjni.enumerate;

public enum EConstraintSpace {
    LocalToBodyCOM,
    WorldSpace
}
