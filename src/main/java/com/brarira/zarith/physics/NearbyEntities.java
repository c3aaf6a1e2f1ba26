package com.brarira.zarith.physics;

import com.brarira.zarith.api.ZarithSolid;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Entities near an area, from a per-level grid of 8-block columns.
 *
 * <p>The grid is rebuilt at most once per game tick and shared by every query in that tick.
 */
public final class NearbyEntities {
    /** Column is {@code 1 << SHIFT} blocks a side. */
    private static final int SHIFT = 3;
    /** Largest reach an entity may have and still sit in a column; queries widen by this much. */
    private static final double MAX_REACH = 3.0;

    private static final Map<ServerLevel, NearbyEntities> BY_LEVEL = new WeakHashMap<>();

    /** Column {@code (cx,cz)} → entities whose floored column matches. */
    private final Long2ObjectOpenHashMap<List<Entity>> columns = new Long2ObjectOpenHashMap<>();
    /** Too fast / too large for the columns; every query checks them. */
    private final List<Entity> large = new ArrayList<>();
    /** Game tick the grid was last built on. */
    private long builtAt = Long.MIN_VALUE;

    private NearbyEntities() {
    }

    /**
     * Drops a level's grid when the level unloads: the entities it holds refer to the level, so the
     * weak key alone would never let the level go.
     */
    static void forget(ServerLevel level) {
        BY_LEVEL.remove(level);
    }

    /** Entities inside {@code area} that pass {@code filter}, from a grid built this tick. */
    public static List<Entity> near(ServerLevel level, AABB area, Predicate<? super Entity> filter) {
        NearbyEntities grid = BY_LEVEL.computeIfAbsent(level, l -> new NearbyEntities());
        if (grid.builtAt != level.getGameTime()) {
            grid.rebuild(level);
        }

        List<Entity> out = new ArrayList<>(2);
        for (Entity entity : grid.large) {
            take(entity, area, filter, out);
        }
        int x0 = Mth.floor(area.minX - MAX_REACH) >> SHIFT;
        int x1 = Mth.floor(area.maxX + MAX_REACH) >> SHIFT;
        int z0 = Mth.floor(area.minZ - MAX_REACH) >> SHIFT;
        int z1 = Mth.floor(area.maxZ + MAX_REACH) >> SHIFT;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                List<Entity> column = grid.columns.get(key(x, z));
                if (column != null) {
                    for (Entity entity : column) {
                        take(entity, area, filter, out);
                    }
                }
            }
        }
        return out;
    }

    private static void take(Entity entity, AABB area, Predicate<? super Entity> filter, List<Entity> out) {
        if (!entity.isRemoved() && entity.getBoundingBox().intersects(area) && filter.test(entity)) {
            out.add(entity);
        }
    }

    private void rebuild(ServerLevel level) {
        builtAt = level.getGameTime();
        columns.clear();
        large.clear();
        for (Entity entity : level.getAllEntities()) {
            if (entity == null || entity instanceof ZarithSolid) {
                continue;
            }
            Vec3 motion = entity.getDeltaMovement();
            double reach = Math.max(entity.getBbWidth(), entity.getBbHeight()) * 0.5 + motion.length() + 1.0;
            if (reach > MAX_REACH) {
                large.add(entity);
                continue;
            }
            // Filed under the column of the entity's position.
            columns.computeIfAbsent(key(Mth.floor(entity.getX()) >> SHIFT, Mth.floor(entity.getZ()) >> SHIFT), k -> new ArrayList<>(4)).add(entity);
        }
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
