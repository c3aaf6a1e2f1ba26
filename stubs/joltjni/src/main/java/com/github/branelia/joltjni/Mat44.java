/*
 * Stand-in for the Jolt JNI binding: a 4x4 single-precision matrix (here used for inertia).
 */
package com.github.branelia.joltjni;

public class Mat44 {
    /** Row-major elements. */
    private final float[] elements = new float[16];

    private Mat44() {
    }

    public static Mat44 sIdentity() {
        Mat44 result = new Mat44();
        for (int i = 0; i < 4; i++) {
            result.setElement(i, i, 1f);
        }
        return result;
    }

    public void setElement(int row, int column, float value) {
        elements[4 * row + column] = value;
    }

    float getElement(int row, int column) {
        return elements[4 * row + column];
    }
}
