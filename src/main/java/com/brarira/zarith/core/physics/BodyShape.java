/*
 * Builds a shape from boxes, each stored as a 13-float record. add takes axis-aligned min and max
 * corners, while addTurned takes a center, half extents, a rotation and a part index; both enforce
 * a minimum half extent. The package-level queries scan the records to tell whether any box is
 * rotated or in a nonzero part, whether any box collides, and whether all boxes are plain
 * default-density colliders. volume and mass sum over the boxes.
 */
package com.brarira.zarith.core.physics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BodyShape {

    public static final int MAX_PART = 15;

    /**
     * Keeps boxes from collapsing, so a flat 0..0 range still ends up 0.06 thick.
     */
    private static final float MIN_HALF_EXTENT = 0.03f;

    // Each box: center xyz, half extents xyz, density (NaN = body default), collides flag,
    // rotation quaternion xyzw, part index.
    final List<float[]> boxes = new ArrayList<>();

    public static BodyShape box(float halfX, float halfY, float halfZ) {
        return new BodyShape().add(-halfX, -halfY, -halfZ, halfX, halfY, halfZ);
    }

    public static BodyShape cube() {
        return box(0.5f, 0.5f, 0.5f);
    }

    public BodyShape add(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return add(minX, minY, minZ, maxX, maxY, maxZ, Float.NaN, true);
    }

    public BodyShape add(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                         float density, boolean collides) {
        // Corners given in the wrong order yield a negative half size, which is clamped to the
        // minimum; min 0 and max 2 give half 1 and center 1.
        float hx = Math.max(MIN_HALF_EXTENT, (float) (maxX - minX) * 0.5f);
        float hy = Math.max(MIN_HALF_EXTENT, (float) (maxY - minY) * 0.5f);
        float hz = Math.max(MIN_HALF_EXTENT, (float) (maxZ - minZ) * 0.5f);
        float cx = (float) (minX + maxX) * 0.5f;
        float cy = (float) (minY + maxY) * 0.5f;
        float cz = (float) (minZ + maxZ) * 0.5f;
        // Axis-aligned boxes get the identity rotation (0,0,0,1) and part 0.
        boxes.add(new float[]{cx, cy, cz, hx, hy, hz, density, collides ? 1f : 0f, 0f, 0f, 0f, 1f, 0f});
        return this;
    }

    public BodyShape addTurned(float cx, float cy, float cz, float hx, float hy, float hz,
                               float qx, float qy, float qz, float qw,
                               float density, boolean collides, int part) {
        if (part < 0 || part > MAX_PART) {
            throw new IllegalArgumentException("part " + part + " is outside 0.." + MAX_PART);
        }
        // The quaternion is divided by its length; a length near zero or NaN falls back to
        // identity with n = 1, so the divisions stay finite.
        float n = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (!(n > 1.0e-6f)) {
            qx = qy = qz = 0f;
            qw = n = 1f;
        }
        boxes.add(new float[]{cx, cy, cz, Math.max(MIN_HALF_EXTENT, hx), Math.max(MIN_HALF_EXTENT, hy),
                Math.max(MIN_HALF_EXTENT, hz), density, collides ? 1f : 0f,
                qx / n, qy / n, qz / n, qw / n, part});
        return this;
    }

    boolean hasPartsOrTurns() {
        for (float[] b : boxes) {
            // Index 12 is the part; any part other than 0 counts.
            if (b[12] != 0f || turned(b)) return true;
        }
        return false;
    }

    static boolean turned(float[] box) {
        // The w of the stored normalized quaternion is near ±1 only for identity, so both 1 and -1
        // count as unturned.
        return Math.abs(box[11]) < 0.99999f;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public int boxCount() {
        return boxes.size();
    }

    /**
     * The list cannot be changed, but its float arrays are the stored records, so writing into
     * them changes the shape.
     */
    public List<float[]> boxes() {
        return Collections.unmodifiableList(boxes);
    }

    boolean hasCollider() {
        for (float[] b : boxes) {
            if (b[7] != 0f) return true;
        }
        return false;
    }

    boolean uniform() {
        for (float[] b : boxes) {
            // Returns true for an empty shape.
            if (!Float.isNaN(b[6]) || b[7] == 0f || b[12] != 0f || turned(b)) return false;
        }
        return true;
    }

    public double volume() {
        double v = 0;
        // Half extents are doubled on each axis, hence the factor 8; cube() gives 1.
        for (float[] b : boxes) v += 8d * b[3] * b[4] * b[5];
        return v;
    }

    public double mass(float bodyDensity) {
        double m = 0;
        for (float[] b : boxes) {
            // A NaN box density falls back to the body density, so cube() with 500 weighs 500.
            m += 8d * b[3] * b[4] * b[5] * (Float.isNaN(b[6]) ? bodyDensity : b[6]);
        }
        return m;
    }
}
