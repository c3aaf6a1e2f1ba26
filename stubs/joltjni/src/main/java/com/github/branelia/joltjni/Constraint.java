/*
 * Stand-in for the Jolt JNI binding: the base of constraints, which the system counts but does not
 * solve.
 */
package com.github.branelia.joltjni;

public abstract class Constraint {
    Constraint() {
    }
}
