/*
 * Stand-in for the Jolt JNI binding: a rotation quaternion (x, y, z, w); the no-arg one is the
 * identity.
 */
package com.github.branelia.joltjni;

public class Quat {
    private float x;
    private float y;
    private float z;
    private float w = 1f;

    public Quat() {
    }

    public Quat(float x, float y, float z, float w) {
        set(x, y, z, w);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getW() {
        return w;
    }

    void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
