// Stand-in for Minecraft's Shapes: building, joining and colliding box-list shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    public static final double EPSILON = 1.0E-7;
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // AABB swaps reversed bounds, so this stub accepts a box whose min is above its max, while
        // Minecraft's Shapes.box throws IllegalArgumentException for it.
        return create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        // Boxes are only appended, not merged, so or of a shape with itself lists each box twice
        // in toAabbs, while Minecraft's union merges them into one voxel shape.
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) boxes.addAll(other.toAabbs());
        return new VoxelShape(boxes);
    }

    /** Whether the shapes joined by op cover any volume. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(true, false) && !a.isEmpty() || op.apply(false, true) && !b.isEmpty()) return true;
        for (AABB x : a.toAabbs()) {
            for (AABB y : b.toAabbs()) {
                if (op.apply(true, true) && x.intersects(y)) return true;
            }
        }
        return false;
    }

    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double distance) {
        for (VoxelShape shape : shapes) {
            if (Math.abs(distance) < EPSILON) return 0;
            distance = shape.collide(axis, box, distance);
        }
        return distance;
    }

    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
