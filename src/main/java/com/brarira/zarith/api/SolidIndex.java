package com.brarira.zarith.api;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Per-level registry of solids, binned into columns on an 8x8-block grid for spatial
 *  queries. */
public final class SolidIndex {

    private static final int SHIFT = 3;
    /** Up to this pool size a plain scan is used instead of column binning. */
    private static final int SMALL = 12;
    /** Margin added around each solid's bounds when binning. */
    private static final double SLACK = 2.0;

    /** All registered solids. */
    final Set<ZarithSolid> all = ConcurrentHashMap.newKeySet();
    /** Solids per grid column, rebuilt when the game tick or the pool size changes. */
    private final Long2ObjectOpenHashMap<List<ZarithSolid>> columns = new Long2ObjectOpenHashMap<>();
    /** The game tick and pool size the column binning was built for. */
    private long builtAt = Long.MIN_VALUE;
    private int builtSize = -1;
    /** Cover tops per packed block column, cached for one game tick. */
    private volatile Long2DoubleOpenHashMap tops = new Long2DoubleOpenHashMap();
    private volatile long topsAt = Long.MIN_VALUE;

    /** Live solids whose bounds intersect {@code area}. Small pools and wide areas are
     *  scanned whole; otherwise the covered columns are searched. */
    public List<ZarithSolid> near(Level level, AABB area) {
        if (all.isEmpty()) return new ArrayList<>(0);
        List<ZarithSolid> out = new ArrayList<>(2);
        if (all.size() <= SMALL) {
            for (ZarithSolid solid : all) {
                if (solid.isSolidRemoved()) {
                    all.remove(solid);
                } else if (solid.solidBounds().intersects(area)) {
                    out.add(solid);
                }
            }
            return out;
        }
        if (level.getGameTime() != builtAt || all.size() != builtSize) rebuild(level);

        int x0 = Mth.floor(area.minX) >> SHIFT;
        int x1 = Mth.floor(area.maxX) >> SHIFT;
        int z0 = Mth.floor(area.minZ) >> SHIFT;
        int z1 = Mth.floor(area.maxZ) >> SHIFT;
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 64) {
            for (ZarithSolid solid : all) {
                if (!solid.isSolidRemoved() && solid.solidBounds().intersects(area))
                    out.add(solid);
            }
            return out;
        }
        // A solid binned into several columns is reported once.
        Map<ZarithSolid, Boolean> seen = x0 == x1 && z0 == z1 ? null : new IdentityHashMap<>();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                List<ZarithSolid> column = columns.get(key(x, z));
                if (column == null) continue;
                for (ZarithSolid solid : column) {
                    if (solid.isSolidRemoved() || !solid.solidBounds().intersects(area)) continue;
                    if (seen == null || seen.put(solid, Boolean.TRUE) == null) out.add(solid);
                }
            }
        }
        return out;
    }

    /** Drop removed solids and rebin the rest into column lists. */
    private void rebuild(Level level) {
        builtAt = level.getGameTime();
        columns.clear();
        all.removeIf(ZarithSolid::isSolidRemoved);
        builtSize = all.size();
        for (ZarithSolid solid : all) {
            AABB box = solid.solidBounds();
            int x0 = Mth.floor(box.minX - SLACK) >> SHIFT;
            int x1 = Mth.floor(box.maxX + SLACK) >> SHIFT;
            int z0 = Mth.floor(box.minZ - SLACK) >> SHIFT;
            int z1 = Mth.floor(box.maxZ + SLACK) >> SHIFT;
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    columns.computeIfAbsent(key(x, z), k -> new ArrayList<>(4)).add(solid);
                }
            }
        }
    }

    /** The highest solid cover top over the block column packed in {@code column}, or NaN.
     *  Results, NaN included, are cached for the current game tick. */
    public synchronized double coverTop(Level level, long column) {
        if (all.isEmpty()) return Double.NaN;
        long time = level.getGameTime();
        Long2DoubleOpenHashMap cache = tops;
        if (time != topsAt) {
            cache = new Long2DoubleOpenHashMap();
            tops = cache;
            topsAt = time;
        }
        if (cache.containsKey(column)) return cache.get(column);
        int x = ChunkPos.getX(column), z = ChunkPos.getZ(column);
        double best = Double.NaN;
        for (ZarithSolid solid : near(level, new AABB(x, -10000, z, x + 1, 10000, z + 1))) {
            double top = solid.coverTop(x, z);
            if (!Double.isNaN(top) && (Double.isNaN(best) || top > best)) best = top;
        }
        cache.put(column, best);
        return best;
    }

    public Set<ZarithSolid> all() { return Collections.unmodifiableSet(all); }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
