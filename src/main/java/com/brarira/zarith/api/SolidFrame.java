package com.brarira.zarith.api;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaternionf;

/** One solid's rotated frame and separating axes, rebuilt per rotation and reused by
 *  every query. */
public final class SolidFrame {

    /** Contact tolerance. */
    public static final double EPS = 1.0e-7;
    /** Overlaps shallower than this may be resolved along their escape axis. */
    public static final double SHALLOW = 0.05;
    /** Returned when there is no contact. */
    public static final double NONE = Double.MAX_VALUE;

    /** The body's local axes in world space, three values per axis. */
    final double[] basis = new double[9];
    /** Unit separating-axis candidates, three values each: the world axes, the body axes
     *  and the cross products of the world axes with the body axes, without near-parallel
     *  duplicates. */
    private final double[] axes = new double[45];
    /** Per candidate axis, its absolute dot with each body axis, so the body's projected
     *  radius is a dot with its half-extents. */
    private final double[] spread = new double[45];
    private int count;
    /** The normal left by the last contact, escape or ray query. Reused across calls —
     *  read it immediately. */
    public double nx, ny, nz;

    /** Rebuild the basis and the separating axes from the rotation. */
    public void set(Quaternionf rotation) {
        Matrix3d m = new Matrix3d().set(new Quaterniond(
                rotation.x, rotation.y, rotation.z, rotation.w).normalize());
        for (int a = 0; a < 3; a++) {
            basis[a * 3] = m.get(a, 0);
            basis[a * 3 + 1] = m.get(a, 1);
            basis[a * 3 + 2] = m.get(a, 2);
        }
        count = 0;
        addAxis(1, 0, 0);
        addAxis(0, 1, 0);
        addAxis(0, 0, 1);
        for (int a = 0; a < 3; a++)
            addAxis(basis[a * 3], basis[a * 3 + 1], basis[a * 3 + 2]);
        // Cross products of each body axis with the world x, y and z axes.
        for (int a = 0; a < 3; a++) {
            double ux = basis[a * 3];
            double uy = basis[a * 3 + 1];
            double uz = basis[a * 3 + 2];
            addAxis(0, -uz, uy);
            addAxis(uz, 0, -ux);
            addAxis(-uy, ux, 0);
        }
    }

    /** Append {@code (x,y,z)} normalised, unless it is degenerate or parallel to an axis
     *  already present, and cache its spread against the body axes. */
    private void addAxis(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len < 1.0e-9) return;
        x /= len; y /= len; z /= len;
        for (int k = 0; k < count; k++)
            if (Math.abs(axes[k * 3] * x + axes[k * 3 + 1] * y + axes[k * 3 + 2] * z) > 0.999999999999)
                return;
        axes[count * 3] = x;
        axes[count * 3 + 1] = y;
        axes[count * 3 + 2] = z;
        for (int a = 0; a < 3; a++)
            spread[count * 3 + a] = Math.abs(x * basis[a * 3] + y * basis[a * 3 + 1] + z * basis[a * 3 + 2]);
        count++;
    }

    /** The body's projected half-width along axis {@code k} for the given half-extents. */
    private double radius(int k, double hx, double hy, double hz) {
        return spread[k * 3] * hx + spread[k * 3 + 1] * hy + spread[k * 3 + 2] * hz;
    }

    public void toWorld(double ox, double oy, double oz, double lx, double ly, double lz, double[] out) {
        out[0] = ox + lx * basis[0] + ly * basis[3] + lz * basis[6];
        out[1] = oy + lx * basis[1] + ly * basis[4] + lz * basis[7];
        out[2] = oz + lx * basis[2] + ly * basis[5] + lz * basis[8];
    }

    /** The body's world half-extent along world axis {@code i}. */
    public double halfExtent(int i, double hx, double hy, double hz) {
        return Math.abs(basis[i]) * hx + Math.abs(basis[3 + i]) * hy + Math.abs(basis[6 + i]) * hz;
    }

    /** Contact time, 0 or more in units of the motion {@code (dx, dy, dz)}, between the body
     *  and {@code box}: 0 for a touch or a shallow overlap to resolve, {@code NONE} when there
     *  is no contact. Leaves the contact normal in {@code nx/ny/nz}. */
    public double contact(double bx, double by, double bz, double bhx, double bhy, double bhz,
                          AABB box, double dx, double dy, double dz) {
        double hx = (box.maxX - box.minX) * 0.5;
        double hy = (box.maxY - box.minY) * 0.5;
        double hz = (box.maxZ - box.minZ) * 0.5;
        double rx = bx - (box.minX + hx);
        double ry = by - (box.minY + hy);
        double rz = bz - (box.minZ + hz);
        double enter = -NONE, exit = NONE;
        double depth = NONE;
        int enterAxis = -1, touchAxis = -1, escapeAxis = -1;
        double enterUp = 0, enterSign = 0, touchPen = 0, touchUp = 0, touchSign = 0,
                escapeSign = 0, escapeAlong = 0;
        for (int k = 0; k < count; k++) {
            double ax = axes[k * 3], ay = axes[k * 3 + 1], az = axes[k * 3 + 2];
            double r = hx * Math.abs(ax) + hy * Math.abs(ay) + hz * Math.abs(az)
                    + radius(k, bhx, bhy, bhz);
            double s = ax * rx + ay * ry + az * rz;
            double v = ax * dx + ay * dy + az * dz;
            double pen = r - Math.abs(s);
            if (pen <= EPS && (s * v <= 0 || Math.abs(v) < 1.0e-12))
                return NONE; // a separating axis this tick too
            double sign = s > 0 ? -1 : 1, up = sign * ay;
            // Shallowest axis, the way out of an overlap.
            if (pen < depth) {
                depth = pen;
                escapeAxis = k;
                escapeSign = sign;
                escapeAlong = sign * v;
            }
            // Touching axis: least penetration, the most upward on ties.
            if (pen <= EPS && (touchAxis < 0 || pen < touchPen - 1.0e-9
                    || (pen <= touchPen + 1.0e-9 && up > touchUp))) {
                touchAxis = k;
                touchPen = pen;
                touchUp = up;
                touchSign = sign;
            }
            if (Math.abs(v) < 1.0e-12) continue; // parallel: no entry or exit time
            double a = (s - r) / v, b = (s + r) / v;
            double low = Math.min(a, b);
            // Among equal entry times the most upward face wins.
            if (enterAxis < 0 || low > enter + 1.0e-9
                    || (low >= enter - 1.0e-9 && up > enterUp)) {
                enterAxis = k;
                enterUp = up;
                enterSign = sign;
            }
            enter = Math.max(enter, low);
            exit = Math.min(exit, Math.max(a, b));
        }
        if (depth > EPS) {
            // Overlapping: only a shallow overlap moving deeper along its escape axis is resolved.
            if (depth < SHALLOW && escapeAlong < -1.0e-9) {
                setNormal(escapeAxis, escapeSign);
                return 0;
            }
            return NONE;
        }
        if (depth >= -EPS) {
            // Touching within tolerance.
            setNormal(touchAxis, touchSign);
            return 0;
        }
        if (enter >= exit || exit <= 0 || enterAxis < 0) return NONE;
        setNormal(enterAxis, enterSign);
        return Math.max(0, enter);
    }

    /** Adopt separating axis {@code k} as the contact normal, scaled by {@code sign}. */
    private void setNormal(int k, double sign) {
        nx = sign * axes[k * 3];
        ny = sign * axes[k * 3 + 1];
        nz = sign * axes[k * 3 + 2];
    }

    /** The least penetration over all axes between the body at {@code (bx,by,bz)} with
     *  half-extents {@code (bhx, bhy, bhz)} and {@code box}; non-positive when separated. */
    public double depth(double bx, double by, double bz, double bhx, double bhy, double bhz, AABB box) {
        double hx = (box.maxX - box.minX) * 0.5;
        double hy = (box.maxY - box.minY) * 0.5;
        double hz = (box.maxZ - box.minZ) * 0.5;
        double rx = bx - (box.minX + hx);
        double ry = by - (box.minY + hy);
        double rz = bz - (box.minZ + hz);
        double depth = Double.MAX_VALUE;
        for (int k = 0; k < count; k++) {
            double ax = axes[k * 3], ay = axes[k * 3 + 1], az = axes[k * 3 + 2];
            double r = hx * Math.abs(ax) + hy * Math.abs(ay) + hz * Math.abs(az)
                    + radius(k, bhx, bhy, bhz);
            depth = Math.min(depth, r - Math.abs(ax * rx + ay * ry + az * rz));
            if (depth <= 0) return depth;
        }
        return depth;
    }

    /** The least penetration over all axes, leaving that axis as the normal. */
    public double escape(double bx, double by, double bz, double bhx, double bhy, double bhz, AABB box) {
        double hx = (box.maxX - box.minX) * 0.5;
        double hy = (box.maxY - box.minY) * 0.5;
        double hz = (box.maxZ - box.minZ) * 0.5;
        double rx = bx - (box.minX + hx);
        double ry = by - (box.minY + hy);
        double rz = bz - (box.minZ + hz);
        double best = Double.MAX_VALUE;
        for (int k = 0; k < count; k++) {
            double ax = axes[k * 3], ay = axes[k * 3 + 1], az = axes[k * 3 + 2];
            double r = hx * Math.abs(ax) + hy * Math.abs(ay) + hz * Math.abs(az)
                    + radius(k, bhx, bhy, bhz);
            double s = ax * rx + ay * ry + az * rz;
            double pen = r - Math.abs(s);
            if (pen < best) {
                best = pen;
                setNormal(k, s > 0 ? -1 : 1);
            }
        }
        return best;
    }

    /** The earliest non-negative time at which the motion {@code (dx,dy,dz)} separates the
     *  pair along some axis. */
    public double exitAlong(double bx, double by, double bz, double bhx, double bhy, double bhz,
                            AABB box, double dx, double dy, double dz) {
        double hx = (box.maxX - box.minX) * 0.5;
        double hy = (box.maxY - box.minY) * 0.5;
        double hz = (box.maxZ - box.minZ) * 0.5;
        double rx = bx - (box.minX + hx);
        double ry = by - (box.minY + hy);
        double rz = bz - (box.minZ + hz);
        double exit = Double.MAX_VALUE;
        for (int k = 0; k < count; k++) {
            double ax = axes[k * 3], ay = axes[k * 3 + 1], az = axes[k * 3 + 2];
            double v = ax * dx + ay * dy + az * dz;
            if (Math.abs(v) < 1.0e-12) continue;
            double r = hx * Math.abs(ax) + hy * Math.abs(ay) + hz * Math.abs(az)
                    + radius(k, bhx, bhy, bhz);
            double s = ax * rx + ay * ry + az * rz;
            exit = Math.min(exit, Math.max((s - r) / v, (s + r) / v));
        }
        return Math.max(exit, 0);
    }

    /** The entry time in [0, 1] of the segment {@code o + d*t} into the body's box with
     *  half-extents {@code (bhx, bhy, bhz)}, leaving {@code nx/ny/nz} on the entry face.
     *  NONE on a miss. */
    public double rayHit(double bx, double by, double bz, double bhx, double bhy, double bhz,
                         double ox, double oy, double oz, double dx, double dy, double dz) {
        double enter = -NONE, exit = NONE;
        int axis = -1;
        double sign = 0;
        for (int a = 0; a < 3; a++) {
            double ux = basis[a * 3], uy = basis[a * 3 + 1], uz = basis[a * 3 + 2];
            double half = a == 0 ? bhx : a == 1 ? bhy : bhz;
            double p = ux * (ox - bx) + uy * (oy - by) + uz * (oz - bz);
            double v = ux * dx + uy * dy + uz * dz;
            if (Math.abs(v) < 1.0e-12) {
                if (Math.abs(p) > half) return NONE;
                continue;
            }
            double t1 = (-half - p) / v, t2 = (half - p) / v;
            double near = Math.min(t1, t2);
            if (near > enter) {
                enter = near;
                axis = a;
                sign = v > 0 ? -1 : 1;
            }
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (axis < 0 || enter > exit || exit < 0 || enter > 1) return NONE;
        if (enter < 0) enter = 0;
        nx = sign * basis[axis * 3];
        ny = sign * basis[axis * 3 + 1];
        nz = sign * basis[axis * 3 + 2];
        return enter;
    }

    /** The world-height interval over which the body occupies the vertical line
     *  {@code (x, z)}; writes {@code [ylow, yhigh]} to {@code out}, false when it does not. */
    public boolean columnSpan(double bx, double by, double bz, double bhx, double bhy, double bhz,
                              double x, double z, double[] out) {
        double dx = x - bx, dz = z - bz;
        double low = -Double.MAX_VALUE, high = Double.MAX_VALUE;
        for (int a = 0; a < 3; a++) {
            double ux = basis[a * 3], uy = basis[a * 3 + 1], uz = basis[a * 3 + 2];
            double half = a == 0 ? bhx : a == 1 ? bhy : bhz;
            double flat = ux * dx + uz * dz;
            if (Math.abs(uy) < 1.0e-9) {
                if (Math.abs(flat) > half) return false;
                continue;
            }
            double lo = (-half - flat) / uy, hi = (half - flat) / uy;
            low = Math.max(low, Math.min(lo, hi));
            high = Math.min(high, Math.max(lo, hi));
        }
        if (low >= high) return false;
        out[0] = by + low;
        out[1] = by + high;
        return true;
    }

    /** Whether world point {@code (x,y,z)} lies within the body. */
    public boolean contains(double bx, double by, double bz, double bhx, double bhy, double bhz,
                            double x, double y, double z) {
        double dx = x - bx, dy = y - by, dz = z - bz;
        for (int a = 0; a < 3; a++) {
            double half = a == 0 ? bhx : a == 1 ? bhy : bhz;
            if (Math.abs(dx * basis[a * 3] + dy * basis[a * 3 + 1] + dz * basis[a * 3 + 2]) > half)
                return false;
        }
        return true;
    }
}
