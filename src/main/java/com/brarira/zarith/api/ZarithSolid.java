package com.brarira.zarith.api;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * A movable solid body that entities collide with like blocks. The solids of a level
 * are registered in its {@link SolidIndex}.
 */
public interface ZarithSolid {

    /** The level the solid is in. */
    Level solidLevel();

    /** Whether the solid has been removed; removed solids are dropped from the index. */
    boolean isSolidRemoved();

    /** World-space bounding box of the solid, used for index binning. */
    AABB solidBounds();

    /** Whether the solid currently acts as solid geometry. */
    boolean isSolid();

    /** Whether collision with {@code entity} is skipped. */
    default boolean ignores(Entity entity) { return false; }

    /** Sweeps {@code box} along {@code axis} by {@code delta} against this solid. */
    double sweep(AABB box, Direction.Axis axis, double delta);

    /** The normal of the face the last {@link #sweep} stopped on. */
    double sweepNormalX();
    double sweepNormalY();
    double sweepNormalZ();

    /** Whether moving from {@code box} to {@code to} penetrates this solid deeper. */
    boolean deepens(AABB box, AABB to);

    /** Whether {@code box} touches this solid's surface. */
    boolean touches(AABB box);

    /** Whether {@code box} overlaps this solid. */
    boolean overlaps(AABB box);

    /**
     * First hit of the segment {@code from->to} with the solid, as a fraction of the
     * segment, or {@code NaN} on a miss. On a hit, {@code normal} receives the hit face's
     * world-space normal.
     */
    double clip(Vec3 from, Vec3 to, Vector3d normal);

    /** The resistance at world point {@code (x, y, z)}, or negative when the solid
     *  reports none there. */
    float resistanceAt(double x, double y, double z);

    /** The solid's cover top over block column {@code (x, z)}, or NaN when it provides
     *  no cover there. */
    double coverTop(int x, int z);

    /** Cover tops keyed by packed column. */
    Long2DoubleOpenHashMap cover();

    /** The solid's top at world position {@code (x, z)}, or NaN where it has none. */
    double topAt(double x, double z);

    /** The solid's tops sampled at the centre of each {@link #cover} column, skipping
     *  columns without a top. */
    default Long2DoubleOpenHashMap shadeTops() {
        Long2DoubleOpenHashMap tops = new Long2DoubleOpenHashMap();
        for (long column : cover().keySet()) {
            double top = topAt(ChunkPos.getX(column) + 0.5, ChunkPos.getZ(column) + 0.5);
            if (!Double.isNaN(top)) tops.put(column, top);
        }
        return tops;
    }

    /** Called when {@code entity} lands on the solid after falling {@code fallDistance}. */
    void landed(Entity entity, float fallDistance);

    /** Pushes {@code entity} out of the solid, given the {@code carry} already applied
     *  this tick. */
    void pushOut(Entity entity, Vec3 carry);

    /**
     * Advances the solid's client-side motion for this frame.
     *
     * @param localPlayer the local player, possibly {@code null}
     * @return the carry to apply to the local player, or {@code null} for none
     */
    Vec3 clientAdvance(Player localPlayer);

    /** Cells this solid shades; empty by default. */
    default LongSet shadeCells() {
        return LongSets.EMPTY_SET;
    }

    /** Whether the solid casts shade; {@code true} by default. */
    default boolean castsShade() {
        return true;
    }
}
