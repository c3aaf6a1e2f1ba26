/*
 * Stand-in for the Jolt JNI binding: a constraint motor's state, stored only (no solving here).
 */
package com.github.branelia.joltjni.enumerate;

public enum EMotorState {
    Off,
    Velocity
}
