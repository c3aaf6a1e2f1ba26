/*
 * Stand-in for the Jolt JNI binding: a piecewise-linear curve's points, stored (tyre friction).
 */
package com.github.branelia.joltjni;

import java.util.ArrayList;
import java.util.List;

public class LinearCurve {
    private final List<float[]> points = new ArrayList<>();

    public LinearCurve() {
    }

    public void addPoint(float x, float y) {
        points.add(new float[]{x, y});
    }
}
