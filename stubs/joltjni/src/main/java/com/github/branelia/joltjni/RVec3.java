/*
 * Stand-in for the Jolt JNI binding: a location vector in double precision.
 */
package com.github.branelia.joltjni;

public class RVec3 {
    private double x;
    private double y;
    private double z;

    public RVec3() {
    }

    public RVec3(double x, double y, double z) {
        set(x, y, z);
    }

    public double xx() {
        return x;
    }

    public double yy() {
        return y;
    }

    public double zz() {
        return z;
    }

    void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
