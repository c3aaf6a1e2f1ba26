// Stand-in for Minecraft's VoxelShape: a block or collision shape, kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return new ArrayList<>(boxes);
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB all = boxes.get(0);
        for (AABB box : boxes) all = all.minmax(box);
        return all;
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) moved.add(box.move(x, y, z));
        return new VoxelShape(moved);
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /** Where the segment first enters this shape placed at pos, with the face it enters by; null if it misses. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        pos = pos.immutable();
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB local : boxes) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            // Containment is tested at the start point itself, with no length check. Minecraft's
            // clip returns null for a segment whose squared length is under 1.0E-7, and it tests a
            // point a thousandth of the way along the segment instead.
            if (box.contains(from)) {
                return new BlockHitResult(from, Direction.getApproximateNearest(from.x - to.x, from.y - to.y,
                        from.z - to.z), pos, true);
            }
            Vec3 at = box.clip(from, to).orElse(null);
            if (at == null || from.distanceToSqr(at) >= bestDistance) continue;
            bestDistance = from.distanceToSqr(at);
            best = new BlockHitResult(at, face(box, at, to.subtract(from)), pos, false);
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 at, Vec3 d) {
        double e = 1.0E-7;
        if (d.x > 0 && Math.abs(at.x - box.minX) < e) return Direction.WEST;
        if (d.x < 0 && Math.abs(at.x - box.maxX) < e) return Direction.EAST;
        if (d.y > 0 && Math.abs(at.y - box.minY) < e) return Direction.DOWN;
        if (d.y < 0 && Math.abs(at.y - box.maxY) < e) return Direction.UP;
        return d.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    /** How far the box can move along the axis (up to distance) before it touches this shape. */
    public double collide(Direction.Axis axis, AABB box, double distance) {
        for (AABB b : boxes) {
            if (Math.abs(distance) < Shapes.EPSILON) return 0;
            boolean across = true;
            for (Direction.Axis other : Direction.Axis.values()) {
                if (other != axis && !(b.min(other) < box.max(other) - Shapes.EPSILON
                        && b.max(other) > box.min(other) + Shapes.EPSILON)) {
                    across = false;
                }
            }
            if (!across) continue;
            if (distance > 0 && b.min(axis) >= box.max(axis) - Shapes.EPSILON) {
                distance = Math.min(distance, b.min(axis) - box.max(axis));
            } else if (distance < 0 && b.max(axis) <= box.min(axis) + Shapes.EPSILON) {
                distance = Math.max(distance, b.max(axis) - box.min(axis));
            }
        }
        return distance;
    }
}
