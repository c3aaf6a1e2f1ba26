/*
 * Stand-in for the Jolt JNI binding: the base of shape settings, which create a shape or an error.
 */
package com.github.branelia.joltjni;

public abstract class ShapeSettings {
    ShapeSettings() {
    }

    public abstract ShapeResult create();
}
