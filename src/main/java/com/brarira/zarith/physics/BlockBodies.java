package com.brarira.zarith.physics;

import com.brarira.zarith.core.physics.BodySettings;
import com.brarira.zarith.core.physics.BodyShape;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Turns blocks into physics bodies: the collision volume of a blockstate and the density and
 * friction assigned to it.
 *
 * <p>Shapes are built once per blockstate and memoised.
 */
public final class BlockBodies {
    private BlockBodies() {}

    /** Above this many collision boxes the shape is replaced by its bounding box. */
    private static final int MAX_BOXES = 8;
    private static final Map<BlockState, BodyShape> SHAPES = new ConcurrentHashMap<>();

    /**
     * The block's body shape, centred on the block (boxes are shifted by {@code -0.5} on each axis).
     * Shapes with more than {@link #MAX_BOXES} boxes are reduced to their bounds.
     */
    public static BodyShape shapeOf(BlockState state) {
        return SHAPES.computeIfAbsent(state, BlockBodies::buildShape);
    }

    private static BodyShape buildShape(BlockState state) {
        VoxelShape shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) {
            // No collision shape: fall back to the outline shape.
            shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        }
        if (shape.isEmpty()) {
            // Neither shape: give it a small token body.
            return BodyShape.box(0.25f, 0.25f, 0.25f);
        }
        BodyShape body = new BodyShape();
        if (shape.toAabbs().size() > MAX_BOXES) {
            AABB bounds = shape.bounds();
            return body.add(bounds.minX - 0.5, bounds.minY - 0.5, bounds.minZ - 0.5,
                    bounds.maxX - 0.5, bounds.maxY - 0.5, bounds.maxZ - 0.5);
        }
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) ->
                body.add(minX - 0.5, minY - 0.5, minZ - 0.5, maxX - 0.5, maxY - 0.5, maxZ - 0.5));
        return body;
    }

    /** The envelope of the block's body shape in block-centred coordinates. */
    public static AABB localBounds(BlockState state) {
        double minX = 0.5, minY = 0.5, minZ = 0.5, maxX = -0.5, maxY = -0.5, maxZ = -0.5;
        for (float[] box : shapeOf(state).boxes()) {
            minX = Math.min(minX, box[0] - box[3]);
            minY = Math.min(minY, box[1] - box[4]);
            minZ = Math.min(minZ, box[2] - box[5]);
            maxX = Math.max(maxX, box[0] + box[3]);
            maxY = Math.max(maxY, box[1] + box[4]);
            maxZ = Math.max(maxZ, box[2] + box[5]);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Density from hardness, clamped to a sane range. Unbreakable blocks count as hardness 50.
     */
    public static float density(BlockState state) {
        float hardness = state.getBlock().defaultDestroyTime();
        if (hardness < 0f) {
            hardness = 50f;
        }
        return clamp(250f + hardness * 350f, 100f, 3000f);
    }

    /** Physics friction for a block's vanilla slipperiness. */
    public static float friction(float slipperiness) {
        return clamp((1f - slipperiness) * 1.5f, 0.02f, 1f);
    }

    /** Applies this block's density and friction to a body's settings. */
    public static void configure(BodySettings settings, BlockState state) {
        settings.density = density(state);
        settings.friction = friction(state.getBlock().getFriction());
        settings.restitution = 0.1f;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
