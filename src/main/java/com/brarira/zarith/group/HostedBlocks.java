/*
 * Maps between a group's grid coordinates and real block positions far out along x, where each
 * registered group gets a slot with its own 4096-block square. Slots are handed out per side from
 * a bit set, lowest free first, and packed 600 to a row: slot s sits in column s % 600 and row s /
 * 600, with grid origin at the square's centre and at the level's mid height. Reverse lookups
 * floor-mod a hosted position back into one square to get grid coordinates, or divide to find the
 * slot and its group. World-space conversions go through the group's own local transforms.
 */
package com.brarira.zarith.group;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.BitSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;

/** Shared geometry mapping a group's blocks between its grid (local, grid-centered, y-up)
 * and real block positions hosted at a far-off coordinate per slot. */
public final class HostedBlocks {

	/** Floor separating hosted space from real terrain. */
	public static final int MIN_X = 31_000_000;
	/**
	 * Rows of slots start here and grow toward positive z.
	 */
	private static final int MIN_Z = -32_000_000;
	/** Width of one slot's square footprint. */
	private static final int SPAN = 4096;
	/**
	 * Grid x and z run from -2048 to 2047 around the square's centre.
	 */
	private static final int HALF = SPAN / 2;
	/**
	 * Slots per row; slotOf rejects any column at or past this.
	 */
	private static final int ROW = 600;

	public static int renderLight = 0xF000F0; // full block and sky light

	/** One slot registry per {@link Level#isClientSide()} side. */
	private static final class Slots {
		/** Slots in use; the lowest free one is found by scanning the bits. */
		final BitSet used = new BitSet();
		/** slot -> its live group. */
		final Int2ObjectOpenHashMap<BlockGroupEntity> groups = new Int2ObjectOpenHashMap<>();

		/** Allocate the lowest free slot for a group. */
		synchronized int add(BlockGroupEntity group) {
			// Lowest clear bit, so a freed slot is reused before the range grows.
			int slot = used.nextClearBit(0);
			used.set(slot);
			groups.put(slot, group);
			return slot;
		}

		/** Free a slot, only while it still belongs to {@code group}. */
		synchronized void remove(int slot, BlockGroupEntity group) {
			// Identity check stops a group from freeing a slot that has since gone to another
			// group.
			if (groups.get(slot) != group) {
				return;
			}
			groups.remove(slot);
			used.clear(slot);
		}

		synchronized BlockGroupEntity get(int slot) {
			return groups.get(slot);
		}

		/** Release every slot. */
		synchronized void clear() {
			groups.clear();
			used.clear();
		}
	}

	private static final Slots SERVER = new Slots();
	private static final Slots CLIENT = new Slots();

	private HostedBlocks() {}

	private static Slots slots(boolean client) {
		return client ? CLIENT : SERVER;
	}

	/** Register a group and return its slot. */
	public static int register(BlockGroupEntity group) {
		return slots(group.level().isClientSide()).add(group);
	}

	/** Release a group's slot. */
	public static void unregister(BlockGroupEntity group, int slot) {
		if (slot >= 0) {
			slots(group.level().isClientSide()).remove(slot, group);
		}
	}

	/** Release every server slot; see {@link Slots#clear()}. */
	public static void clearServer() {
		SERVER.clear();
	}

	/** True when {@code x} lies in hosted space rather than terrain. */
	public static boolean isHosted(int x) {
		return x >= MIN_X;
	}

	public static boolean isHosted(BlockPos pos) {
		return pos.getX() >= MIN_X;
	}

	/** True when {@code chunkX} addresses a hosted chunk: the chunk analogue of
	 *  {@link #isHosted(int)}, derived from {@link #MIN_X}. */
	public static boolean isHostedChunk(int chunkX) {
		// Shifting right by 4 divides by 16 rounding down, giving the chunk holding block x MIN_X:
		// 31,000,000 >> 4 is 1,937,500.
		return chunkX >= MIN_X >> 4;
	}

	private static int baseX(int slot) {
		// Centre of the slot's square along x: slot 601 has column 601 % 600 = 1, giving MIN_X +
		// 4096 + 2048.
		return MIN_X + slot % ROW * SPAN + HALF;
	}

	private static int baseZ(int slot) {
		// Slot 601 has row 601 / 600 = 1, giving MIN_Z + 4096 + 2048.
		return MIN_Z + slot / ROW * SPAN + HALF;
	}

	private static int baseY(Level level) {
		// Grid y 0 sits at the level's middle height.
		return level.getMinY() + level.getHeight() / 2;
	}

	/** The slot a hosted x/z belongs to, or -1. */
	private static int slotOf(double x, double z) {
		// For x = MIN_X + 6149 the column is 1; with z = MIN_Z + 6149 the row is 1, giving slot
		// 601; rows have no upper bound here.
		int column = (int) Math.floor((x - MIN_X) / SPAN);
		int row = (int) Math.floor((z - MIN_Z) / SPAN);
		if (column < 0 || column >= ROW || row < 0) {
			return -1;
		}
		return row * ROW + column;
	}

	/** A slot's grid cell as a hosted position, or null outside the slot's footprint or the level's height. */
	public static BlockPos pos(Level level, int slot, int x, int y, int z) {
		// Grid offsets must fit the square, -2048 to 2047 on x and z.
		if (slot < 0 || x < -HALF || x >= HALF || z < -HALF || z >= HALF) {
			return null;
		}
		int realY = y + baseY(level);
		if (realY < level.getMinY() || realY > level.getMaxY()) {
			return null;
		}
		return new BlockPos(baseX(slot) + x, realY, baseZ(slot) + z);
	}

	/** The registered group whose footprint covers hosted (x, z), or null for free space. */
	public static BlockGroupEntity group(Level level, double x, double z) {
		if (!isHosted((int) Math.floor(x))) {
			return null;
		}
		int slot = slotOf(x, z);
		if (slot < 0) {
			return null;
		}
		BlockGroupEntity group = slots(level.isClientSide()).get(slot);
		// A group registered on this side but in another level, or already removed, does not
		// count.
		return group != null && group.level() == level && !group.isRemoved() ? group : null;
	}

	/** The server group hosted at a position; never a client lookup. */
	public static BlockGroupEntity serverGroup(BlockPos pos) {
		int slot = slotOf(pos.getX(), pos.getZ());
		BlockGroupEntity group = slot < 0 ? null : SERVER.get(slot);
		return group != null && !group.isRemoved() ? group : null;
	}

	/** Grid x/z of a hosted position (local block space, signed 12-bit). */
	public static int gridX(BlockPos pos) {
		// Wraps by floorMod, so a position in any slot gives its offset from its own square's
		// centre: x = MIN_X + 6149 gives 6149 mod 4096 = 2053, minus 2048 is 5.
		return Math.floorMod(pos.getX() - MIN_X, SPAN) - HALF;
	}

	public static int gridY(Level level, BlockPos pos) {
		return pos.getY() - baseY(level);
	}

	public static int gridZ(BlockPos pos) {
		return Math.floorMod(pos.getZ() - MIN_Z, SPAN) - HALF;
	}

	/** The live cell a hosted position maps to within this group, or -1. */
	public static int cell(BlockGroupEntity group, BlockPos pos) {
		// The slot is not checked, so positions in other squares with the same offsets give the
		// same cell.
		return group.grid().liveAt(gridX(pos), gridY(group.level(), pos), gridZ(pos));
	}

	/** A hosted point lifted to world space: the hosted-side counterpart of
	 *  {@link BlockGroupEntity#localToWorld}. Hosted x and z are first reduced to one
	 *  slot's footprint, so a point outside this group's slot wraps into it. */
	public static Vector3d toWorld(BlockGroupEntity group, double x, double y, double z, Vector3d out) {
		// Same wrap as gridX, done in doubles so the fractional part survives.
		double localX = (x - MIN_X) - Math.floor((x - MIN_X) / SPAN) * SPAN - HALF;
		double localZ = (z - MIN_Z) - Math.floor((z - MIN_Z) / SPAN) * SPAN - HALF;
		return group.localToWorld(localX, y - baseY(group.level()), localZ, out);
	}

	/** A world point lifted into this group's hosted space. */
	public static Vector3d toHosted(BlockGroupEntity group, double x, double y, double z, Vector3d out) {
		int slot = group.blockEntities().slot();
		group.worldToLocal(x, y, z, out);
		// Adds the slot's centre and the mid height to the local point, reversing gridX, gridY and
		// gridZ.
		return out.set(out.x + baseX(slot), out.y + baseY(group.level()), out.z + baseZ(slot));
	}

	/** The hosted y of the grid's upper bound. */
	public static int topY(BlockGroupEntity group) {
		return group.grid().bounds()[4] + baseY(group.level());
	}

	/** A hosted block space AABB's world extent: the eight corners mapped, boxed. */
	public static AABB toWorld(BlockGroupEntity group, AABB area) {
		Vector3d corner = new Vector3d();
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
		// Bits 0, 1 and 2 of i pick max over min for x, y and z, so the eight calls cover every
		// corner; the result is the smallest axis-aligned box holding all eight mapped points.
		for (int i = 0; i < 8; i++) {
			toWorld(group, (i & 1) == 0 ? area.minX : area.maxX,
					(i & 2) == 0 ? area.minY : area.maxY,
					(i & 4) == 0 ? area.minZ : area.maxZ, corner);
			minX = Math.min(minX, corner.x);
			minY = Math.min(minY, corner.y);
			minZ = Math.min(minZ, corner.z);
			maxX = Math.max(maxX, corner.x);
			maxY = Math.max(maxY, corner.y);
			maxZ = Math.max(maxZ, corner.z);
		}
		return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/** True when {@code entity} counts as inside the hosted block space {@code area}: its
	 *  center lifted into hosted space, tested against the area inflated by half the entity's
	 *  larger horizontal size on each horizontal side and half its height vertically. */
	public static boolean inside(BlockGroupEntity group, AABB area, Entity entity) {
		AABB bb = entity.getBoundingBox();
		Vector3d center = toHosted(group,
				(bb.minX + bb.maxX) * 0.5, (bb.minY + bb.maxY) * 0.5, (bb.minZ + bb.maxZ) * 0.5, new Vector3d());
		// The larger horizontal size widens both x and z: a 0.6 wide, 1.8 tall entity widens the
		// area by 0.3 sideways and 0.9 vertically; the bounds are strict, so a centre exactly on
		// an inflated edge is outside.
		double inflateX = Math.max(bb.getXsize(), bb.getZsize()) * 0.5;
		double inflateY = bb.getYsize() * 0.5;
		return center.x > area.minX - inflateX && center.x < area.maxX + inflateX
				&& center.z > area.minZ - inflateX && center.z < area.maxZ + inflateX
				&& center.y > area.minY - inflateY && center.y < area.maxY + inflateY;
	}
}
