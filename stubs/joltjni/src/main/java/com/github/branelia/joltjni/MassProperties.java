/*
 * Stand-in for the Jolt JNI binding: a mass and an inertia tensor (about the centre of mass, in the
 * body's frame) to give a body instead of the ones its shape implies.
 */
package com.github.branelia.joltjni;

public class MassProperties {
    float mass;
    /** The 3x3 inertia, row-major (Jolt's default: all zero). */
    final float[] inertia = new float[9];

    public MassProperties() {
    }

    public void setMass(float mass) {
        this.mass = mass;
    }

    /** Copies the upper-left 3x3 of the given matrix. */
    public void setInertia(Mat44 inertia) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                this.inertia[3 * row + column] = inertia.getElement(row, column);
            }
        }
    }
}
