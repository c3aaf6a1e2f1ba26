/*
 * Stand-in for the Jolt JNI binding: automatic or manual gearbox, stored by the transmission.
 */
package com.github.branelia.joltjni.enumerate;

public enum ETransmissionMode {
    Auto,
    Manual
}
