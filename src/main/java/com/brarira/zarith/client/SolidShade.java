package com.brarira.zarith.client;

import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

/**
 * The shade solids cast on what lies beneath them.
 *
 * <p>Below a shading solid's top, sky light is capped by a table that starts at 14 on the rim of
 * the covered area and drops by one per block further inside it.
 *
 * <p>Recomputed every five ticks, and only the render sections whose shade changed are marked
 * dirty.
 */
public final class SolidShade {
	private SolidShade() {
	}

	/**
	 * Per-column tops (packed x/z) of the shading solids, the sky light cap per covered column, and
	 * the block cells the solids occupy.
	 */
	private record Snapshot(Long2IntOpenHashMap top, Long2IntOpenHashMap sky, LongOpenHashSet cells) {
	}

	private static final Snapshot EMPTY = empty();

	private static Snapshot empty() {
		Long2IntOpenHashMap top = new Long2IntOpenHashMap();
		top.defaultReturnValue(Integer.MIN_VALUE);
		Long2IntOpenHashMap sky = new Long2IntOpenHashMap();
		sky.defaultReturnValue(15);
		return new Snapshot(top, sky, new LongOpenHashSet());
	}

	/** Replaced as a whole so readers always see a complete snapshot. */
	private static volatile Snapshot current = EMPTY;
	private static ClientLevel shadedLevel;

	/** @return the given sky light, capped when the position is below a shading solid's top. */
	public static int sky(BlockPos pos, int sky) {
		Snapshot shade = current;
		if (shade.top.isEmpty() || sky <= 0) {
			return sky;
		}

		long column = ChunkPos.pack(pos.getX(), pos.getZ());
		int top = shade.top.getOrDefault(column, Integer.MIN_VALUE);
		if (pos.getY() >= top) {
			// At or above the solid's top the sky light is untouched.
			return sky;
		}

		return Math.min(sky, shade.sky.get(column));
	}

	/**
	 * @return whether a shading solid occupies this block cell.
	 */
	public static boolean occupied(BlockPos pos) {
		LongOpenHashSet cells = current.cells;
		return !cells.isEmpty() && cells.contains(pos.asLong());
	}

	/**
	 * Rebuilds the shade snapshot every five ticks and, if it changed, marks the affected render
	 * sections dirty.
	 */
	static void tick(Minecraft mc) {
		ClientLevel level = mc.level;

		// Drop the snapshot when the level changes.
		if (level != shadedLevel) {
			shadedLevel = level;
			current = EMPTY;
		}

		if (level == null || level.getGameTime() % 5 != 0) {
			return;
		}

		if (!ZarithSolids.any(level) && current.top.isEmpty() && current.cells.isEmpty()) {
			// Nothing shades now and nothing shaded before.
			return;
		}

		Long2IntOpenHashMap top = new Long2IntOpenHashMap();
		top.defaultReturnValue(Integer.MIN_VALUE);
		LongOpenHashSet cells = new LongOpenHashSet();

		for (ZarithSolid solid : ZarithSolids.in(level)) {
			if (solid.isSolidRemoved() || !solid.castsShade()) {
				continue;
			}

			cells.addAll(solid.shadeCells());

			// Where solids overlap, the highest top of a column wins.
			ObjectIterator<Long2DoubleMap.Entry> columns = solid.shadeTops().long2DoubleEntrySet().iterator();
			while (columns.hasNext()) {
				Long2DoubleMap.Entry entry = columns.next();
				long column = entry.getLongKey();
				double y = entry.getDoubleValue();
				if (Double.isNaN(y)) {
					continue;
				}

				int t = Mth.floor(y + 0.5);
				if (t > top.get(column)) {
					top.put(column, t);
				}
			}
		}

		Snapshot old = current;
		if (top.equals(old.top) && cells.equals(old.cells)) {
			// Unchanged: nothing to redraw.
			return;
		}

		/*
		 * Multi-source BFS from the rim of the covered area (covered columns with an uncovered
		 * neighbour), one level dimmer per block inward, staying within covered columns. The
		 * columns it does not reach, more than fourteen blocks in, get no sky light.
		 */
		Long2IntOpenHashMap sky = new Long2IntOpenHashMap();
		sky.defaultReturnValue(0);
		LongArrayFIFOQueue queue = new LongArrayFIFOQueue();

		LongIterator covered = top.keySet().iterator();
		while (covered.hasNext()) {
			long column = covered.nextLong();
			int x = ChunkPos.getX(column);
			int z = ChunkPos.getZ(column);
			if (top.containsKey(ChunkPos.pack(x + 1, z)) && top.containsKey(ChunkPos.pack(x - 1, z))
					&& top.containsKey(ChunkPos.pack(x, z + 1)) && top.containsKey(ChunkPos.pack(x, z - 1))) {
				continue;
			}

			sky.put(column, 14);
			queue.enqueue(column);
		}

		while (!queue.isEmpty()) {
			long column = queue.dequeueLong();
			int reach = sky.get(column) - 1;
			if (reach < 0) {
				continue;
			}

			int x = ChunkPos.getX(column);
			int z = ChunkPos.getZ(column);
			long[] next = {
					ChunkPos.pack(x + 1, z), ChunkPos.pack(x - 1, z),
					ChunkPos.pack(x, z + 1), ChunkPos.pack(x, z - 1)
			};
			for (long neighbour : next) {
				if (top.containsKey(neighbour) && !sky.containsKey(neighbour)) {
					sky.put(neighbour, reach);
					queue.enqueue(neighbour);
				}
			}
		}

		current = new Snapshot(top, sky, cells);
		redraw(mc, old, current);
	}

	/**
	 * Marks dirty only the render sections affected by the change: those around every cell that was
	 * added or removed, and the sections just below the top of every column whose top or sky cap
	 * changed.
	 */
	private static void redraw(Minecraft mc, Snapshot old, Snapshot now) {
		// Cells present in only one of the snapshots, with their neighbours' sections.
		LongOpenHashSet flipped = new LongOpenHashSet(old.cells);
		flipped.addAll(now.cells);
		for (long cell : flipped) {
			if (old.cells.contains(cell) != now.cells.contains(cell)) {
				int x = BlockPos.getX(cell);
				int y = BlockPos.getY(cell);
				int z = BlockPos.getZ(cell);
				mc.level.setSectionRangeDirty(
						(x - 1) >> 4, (y - 1) >> 4, (z - 1) >> 4,
						(x + 1) >> 4, (y + 1) >> 4, (z + 1) >> 4);
			}
		}

		// Columns whose top or sky cap changed, from sixteen blocks below the higher top up to it.
		LongOpenHashSet columns = new LongOpenHashSet(old.top.keySet());
		columns.addAll(now.top.keySet());
		for (long column : columns) {
			int before = old.top.get(column);
			int after = now.top.get(column);
			if (before == after && old.sky.get(column) == now.sky.get(column)) {
				continue;
			}

			int high = Math.max(before, after);
			int x = ChunkPos.getX(column);
			int z = ChunkPos.getZ(column);
			mc.level.setSectionRangeDirty(
					x >> 4, (high >> 4) - 1, z >> 4,
					x >> 4, high >> 4, z >> 4);
		}
	}
}
