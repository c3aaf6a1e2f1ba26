/*
 * Stand-in for the Jolt JNI binding: how a spring is specified (FrequencyAndDamping is Jolt's
 * default).
 */
package com.github.branelia.joltjni.enumerate;

public enum ESpringMode {
    FrequencyAndDamping,
    StiffnessAndDamping
}
