package com.brarira.zarith.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.CellKind;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.function.LongPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModelWrapper;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A cached, culled mesh of a group's model. The gathered quads are kept per cell and only the
 * cells that changed are re-gathered (their bricks are marked dirty and repacked). The quads stay
 * in local block space and are transformed at render time by the pose passed to submit.
 * <p>
 * Faces that are occluded by a neighbouring cell are culled before anything is packed, so the
 * buffer carries only the visible shell; empty bricks emit nothing.
 */
final class GroupMesh {
	/** Render types, indexed by layer (see {@link #layerOf}). */
	private static final RenderType[] TYPES = {
			RenderTypes.solidMovingBlock(),
			RenderTypes.cutoutMovingBlock(),
			RenderTypes.translucentMovingBlock() };

	/** One baked face of a cell, before packing: the shared model quad, its tint, and its light. */
	record Quad(BakedQuad quad, int tint, float[] ao, int[] light) {
		Quad(BakedQuad quad, int tint) {
			this(quad, tint, new float[] { 1, 1, 1, 1 }, new int[4]);
		}
	}

	BlockGrid grid;
	int version;

	/** [layer][cell id] -> faces after culling + colors; null = nothing drawn there on this layer. */
	final List<Quad>[][] layers;

	/** Whether each cell was live when the mesh was last updated. */
	private final boolean[] live;

	/** Block state each cell was last gathered for, to spot changed states. */
	private final BlockState[] states;

	/** Per-cell sampled light. */
	int[] light;

	/** Cells whose model is a wrapper rather than a plain block state model; not meshed here. */
	final BitSet special = new BitSet();

	/** Tick the last lighting pass ran, plus the transform it covered. */
	int lightTick = Integer.MIN_VALUE;
	/** Tick the last staggered lighting slice ran. */
	int sliceTick = Integer.MIN_VALUE;
	int lightVersion = -1;
	double lightX = Double.NaN;
	double lightY, lightZ;

	/**
	 * Quad vertices side by side in one int[]: xyz, u, v, ARGB colour, light, and a dir|flags word
	 * (direction in bits 0-2, "fixed shade" flag in bit 3). Shade is applied per vertex from the
	 * quad's face direction, or left out when the face carries a shade-direction override, whose
	 * shade is baked into the colour instead.
	 */
	static final int STRIDE = 8;
	private static final int FIXED_SHADE = 8;
	/** Slices the lighting work is staggered across; bricks re-sample once per full cycle. */
	static final int LIGHT_SLICES = 40;

	/** Reach of one brick's contents around its centre, in local blocks (half of 8*sqrt 3, rounded up). */
	private static final double BRICK_REACH = 7.0;

	static final class Brick {
		final int x, y, z;
		final int[][] data = new int[TYPES.length][];
		final int[][] starts = new int[TYPES.length][7];
		boolean dirty = true;

		Brick(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	final Long2ObjectOpenHashMap<Brick> bricks = new Long2ObjectOpenHashMap<>();
	/** Bricks whose cells were rebuilt since the last relight. */
	private final LongOpenHashSet changedBricks = new LongOpenHashSet();
	private final IntArrayList[][] scratch = new IntArrayList[TYPES.length][6];

	private GroupMesh(int cells) {
		layers = new List[TYPES.length][cells];
		live = new boolean[cells];
		states = new BlockState[cells];
		light = new int[cells];
	}

	/**
	 * Fetch the cached mesh for a group, rebuilding only the cells whose blocks changed or
	 * whose neighbours were added or removed since last time.
	 */
	static GroupMesh get(BlockGroupEntity group) {
		BlockGrid g = group.grid();
		if (group.renderCache instanceof GroupMesh mesh
				&& mesh.grid == g && mesh.live.length == g.idLimit()) {
			if (mesh.version != g.version()) {
				mesh.update(group);
			}
			return mesh;
		}
		GroupMesh mesh = new GroupMesh(g.idLimit());
		mesh.update(group);
		mesh.grid = g;
		group.renderCache = mesh;
		return mesh;
	}

	private void update(BlockGroupEntity group) {
		BlockGrid g = group.grid();
		IntOpenHashSet dirty = new IntOpenHashSet();
		for (int id = 0; id < live.length; id++) {
			boolean now = g.isLive(id);
			boolean restated = now && states[id] != g.state(id);
			if (restated) {
				states[id] = g.state(id);
				dirty.add(id);
			}
			if (now != live[id] || restated) {
				live[id] = now;
				dirty.add(id);
				// neighbours cull (or uncull) their face toward this cell and its block
				for (Direction dir : Direction.values()) {
					int n = g.liveAt(g.x(id) + dir.getStepX(), g.y(id) + dir.getStepY(),
							g.z(id) + dir.getStepZ());
					if (n >= 0) {
						dirty.add(n);
					}
				}
			}
		}
		Builder builder = new Builder(group);
		for (int id : dirty) {
			builder.rebuild(this, id);
			changedBricks.add(touch(g, id));
		}
		this.version = g.version();
		this.lightVersion = -1; // geometry changed
	}

	private static long brickKey(BlockGrid g, int id) {
		return BlockPos.asLong(g.x(id) >> 3, g.y(id) >> 3, g.z(id) >> 3);
	}

	private long touch(BlockGrid g, int id) {
		long key = brickKey(g, id);
		Brick brick = bricks.get(key);
		if (brick == null) {
			brick = new Brick(g.x(id) >> 3, g.y(id) >> 3, g.z(id) >> 3);
			bricks.put(key, brick);
		}
		brick.dirty = true;
		return key;
	}

	/**
	 * Which staggered-light slice a brick resamples on. Hashed off the brick coords so a
	 * group's bricks spread evenly over all slices — every brick still re-samples once
	 * per full cycle of {@link #LIGHT_SLICES}, just never all at once.
	 */
	static int lightSlice(long brickKey) {
		int x = BlockPos.getX(brickKey);
		int y = BlockPos.getY(brickKey);
		int z = BlockPos.getZ(brickKey);
		return Math.floorMod(x * 73856093 ^ y * 19349663 ^ z * 83492791, LIGHT_SLICES);
	}

	/** Re-sample light for every cell and every face. */
	void relight(BlockGroupEntity group, Vector3d origin, Quaternionf transform) {
		changedBricks.clear();
		relight(group, origin, transform, null);
	}

	/** Re-light only the cells whose bricks were rebuilt since the last relight/changed call. */
	void relightChanged(BlockGroupEntity group, Vector3d origin, Quaternionf transform) {
		if (changedBricks.isEmpty()) {
			return;
		}
		LongOpenHashSet changed = new LongOpenHashSet(changedBricks);
		changedBricks.clear();
		relight(group, origin, transform, changed::contains);
	}

	/** Re-light one staggered slice of the grid. */
	void relightSlice(BlockGroupEntity group, Vector3d origin, Quaternionf transform, int slice) {
		relight(group, origin, transform, key -> lightSlice(key) == slice);
	}

	/** Re-light the cells a brick filter selects: light + per-face AO/light averaging.
	 * {@code bricksToLight} null = every cell and brick. */
	private void relight(BlockGroupEntity group, Vector3d origin, Quaternionf transform,
			LongPredicate bricksToLight) {
		BlockGrid g = group.grid();
		Sampler sampler = new Sampler((ClientLevel) group.level(), g, origin, transform);
		boolean[] lit = new boolean[live.length];
		for (int id = g.firstLive(); id >= 0; id = g.nextLive(id)) {
			if (bricksToLight == null || bricksToLight.test(brickKey(g, id))) {
				lit[id] = true;
				light[id] = sampler.own(id);
				if (bricksToLight != null) {
					touch(g, id); // lit cells repack their bricks
				}
			}
		}
		// a full relight repacks every brick
		if (bricksToLight == null) {
			for (Brick brick : bricks.values()) {
				brick.dirty = true;
			}
		}
		boolean smooth = Minecraft.getInstance().options.ambientOcclusion().get();

		for (List<Quad>[] byCell : layers) {
			for (int id = 0; id < byCell.length; id++) {
				List<Quad> quads = byCell[id];
				if (quads == null || !lit[id]) {
					continue;
				}
				for (Quad entry : quads) {
					Direction dir = entry.quad().direction();
					int nx = g.x(id) + dir.getStepX();
					int ny = g.y(id) + dir.getStepY();
					int nz = g.z(id) + dir.getStepZ();
					long centre = sampler.at(nx, ny, nz);
					int centreLight = Sampler.light(centre);
					if (centreLight == 0) {
						centreLight = light[id];
					}
					if (!smooth || g.kind(id) == CellKind.LOOSE) {
						Arrays.fill(entry.ao(), 1f);
						Arrays.fill(entry.light(), centreLight);
						continue;
					}
					// the face plane's two tangent axes, in local grid space
					Direction.Axis n = dir.getAxis();
					Direction.Axis ta = n == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
					Direction.Axis tb = n == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
					for (int v = 0; v < 4; v++) {
						Vector3fc p = entry.quad().position(v);
						// which corner of the face the vertex occupies along each tangent
						int sa = ta.choose(p.x(), p.y(), p.z()) >= 0.5 ? 1 : -1;
						int sb = tb.choose(p.x(), p.y(), p.z()) >= 0.5 ? 1 : -1;
						int ax = ta == Direction.Axis.X ? sa : 0;
						int ay = ta == Direction.Axis.Y ? sa : 0;
						int by = tb == Direction.Axis.Y ? sb : 0;
						int bz = tb == Direction.Axis.Z ? sb : 0;
						long side1 = sampler.at(nx + ax, ny + ay, nz);               // edge along a
						long side2 = sampler.at(nx, ny + by, nz + bz);               // edge along b
						// two opaque sides hide the corner: reuse a side instead of reading it
						long corner = (Sampler.opaque(side1) && Sampler.opaque(side2))
								? side1
								: sampler.at(nx + ax, ny + ay + by, nz + bz);
						// AO = mean of the four samples' shade, light = mean of their light
						entry.ao()[v] = (Sampler.shade(side1) + Sampler.shade(side2)
								+ Sampler.shade(corner) + Sampler.shade(centre)) * 0.25f;
						entry.light()[v] = blend(Sampler.light(side1), Sampler.light(side2),
								Sampler.light(corner), centreLight);
					}
				}
			}
		}
	}

	/**
	 * Frustum- and face-cull the bricks into the per-frame draw lists, repacking dirty bricks
	 * first. Visibility is tested with a box of {@link #BRICK_REACH} around the brick's rotated
	 * centre. Face culling is per brick: only facing directions that can face the camera are kept.
	 */
	void prepare(BlockGrid g, CardinalLighting cardinal, Frustum frustum, Vector3d origin,
			Quaternionf transform, Vector3f camera, List<Brick> visible,
			IntArrayList masks) {
		visible.clear();
		masks.clear();
		Vector3f local = new Vector3f();
		for (Brick brick : bricks.values()) {
			if (brick.dirty) {
				pack(brick, g, cardinal);
			}
			boolean any = false;
			for (int[] data : brick.data) {
				any |= data != null;
			}
			if (!any) {
				continue;
			}
			float lx = brick.x << 3, ly = brick.y << 3, lz = brick.z << 3;
			if (frustum != null) {
				local.set(lx + 4f, ly + 4f, lz + 4f);
				transform.transform(local);
				double cx = origin.x + local.x;
				double cy = origin.y + local.y;
				double cz = origin.z + local.z;
				if (!frustum.isVisible(new AABB(
						cx - BRICK_REACH, cy - BRICK_REACH, cz - BRICK_REACH,
						cx + BRICK_REACH, cy + BRICK_REACH, cz + BRICK_REACH))) {
					continue;
				}
			}
			// facing directions that can be seen from the camera's side of the brick
			int mask = 0;
			if (camera.y < ly + 8) mask |= 1 << Direction.DOWN.ordinal();
			if (camera.y > ly) mask |= 1 << Direction.UP.ordinal();
			if (camera.z < lz + 8) mask |= 1 << Direction.NORTH.ordinal();
			if (camera.z > lz) mask |= 1 << Direction.SOUTH.ordinal();
			if (camera.x < lx + 8) mask |= 1 << Direction.WEST.ordinal();
			if (camera.x > lx) mask |= 1 << Direction.EAST.ordinal();
			visible.add(brick);
			masks.add(mask);
		}
	}

	/** Pack a brick's culled quads into the per-layer, per-facing-direction arrays. */
	private void pack(Brick brick, BlockGrid g, CardinalLighting cardinal) {
		brick.dirty = false;
		for (IntArrayList[] byFacing : scratch) {
			for (int i = 0; i < byFacing.length; i++) {
				if (byFacing[i] == null) {
					byFacing[i] = new IntArrayList();
				}
				byFacing[i].clear();
			}
		}
		int bx = brick.x << 3, by = brick.y << 3, bz = brick.z << 3;
		for (int y = by; y < by + 8; y++) {
			for (int z = bz; z < bz + 8; z++) {
				for (int x = bx; x < bx + 8; x++) {
					int id = g.liveAt(x, y, z);
					if (id < 0 || id >= live.length) {
						continue;
					}
					for (int layer = 0; layer < TYPES.length; layer++) {
						List<Quad> quads = layers[layer][id];
						if (quads == null) {
							continue;
						}
						for (Quad entry : quads) {
							put(scratch[layer][entry.quad().direction().ordinal()], entry,
									x, y, z, cardinal);
						}
					}
				}
			}
		}
		for (int layer = 0; layer < TYPES.length; layer++) {
			int total = 0;
			for (IntArrayList list : scratch[layer]) {
				total += list.size();
			}
			if (total == 0) {
				brick.data[layer] = null;
				continue;
			}
			int[] data = new int[total];
			int at = 0;
			for (int f = 0; f < 6; f++) {
				brick.starts[layer][f] = at;
				IntArrayList list = scratch[layer][f];
				list.getElements(0, data, at, list.size());
				at += list.size();
			}
			brick.starts[layer][6] = at;
			brick.data[layer] = data;
		}
	}

	/** The shade for a quad with a shade-direction override, NaN when it shades by its own face. */
	private static float fixedShade(BakedQuad.MaterialInfo info, CardinalLighting cardinal) {
		Direction override = info.shadeDirectionOverride();
		return override != null ? cardinal.byFace(override) : Float.NaN;
	}

	private static void put(IntArrayList out, Quad entry, int x, int y, int z,
			CardinalLighting cardinal) {
		BakedQuad quad = entry.quad();
		BakedQuad.MaterialInfo info = quad.materialInfo();
		float fixed = fixedShade(info, cardinal);
		int emission = info.lightEmission();
		int facing = quad.direction().ordinal() | (Float.isNaN(fixed) ? 0 : FIXED_SHADE);
		for (int v = 0; v < 4; v++) {
			Vector3fc p = quad.position(v);
			long uv = quad.packedUV(v);
			int vertexLight = entry.light()[v];
			if (emission > 0) {
				vertexLight = LightCoordsUtil.max(
						vertexLight, LightCoordsUtil.pack(emission, 0));
			}
			out.add(Float.floatToRawIntBits(x + p.x()));
			out.add(Float.floatToRawIntBits(y + p.y()));
			out.add(Float.floatToRawIntBits(z + p.z()));
			out.add(Float.floatToRawIntBits(UVPair.unpackU(uv)));
			out.add(Float.floatToRawIntBits(UVPair.unpackV(uv)));
			// AO, times the fixed shade when there is one, times the tint
			out.add(ARGB.multiply(ARGB.gray(entry.ao()[v]
					* (Float.isNaN(fixed) ? 1.0f : fixed)), entry.tint()));
			out.add(vertexLight);
			out.add(facing);
		}
	}

	/**
	 * Submit the visible bricks for one frame, one custom geometry per layer that has data.
	 * Every vertex position is the local-space packed corner run through the pose, and the packed
	 * colour is multiplied by the per-direction shade from {@code brightness} unless the quad
	 * carries a fixed shade.
	 */
	void submit(PoseStack poseStack, SubmitNodeCollector collector, List<Brick> visible,
			IntArrayList masks, float[] brightness) {
		int[] grays = new int[6];
		for (int f = 0; f < 6; f++) {
			grays[f] = ARGB.gray(brightness[f]);
		}
		for (int layer = 0; layer < TYPES.length; layer++) {
			final int layer0 = layer;
			boolean any = false;
			for (int i = 0; i < visible.size() && !any; i++) {
				any = visible.get(i).data[layer0] != null;
			}
			if (!any) {
				continue;
			}
			collector.submitCustomGeometry(poseStack, TYPES[layer], (pose, buffer) -> {
				Matrix4f pm = pose.pose();
				// face normals, transformed once per submit
				float[] normals = new float[18];
				Vector3f normal = new Vector3f();
				for (Direction d : Direction.values()) {
					pose.transformNormal(d.getStepX(), d.getStepY(), d.getStepZ(), normal);
					normals[d.ordinal() * 3] = normal.x;
					normals[d.ordinal() * 3 + 1] = normal.y;
					normals[d.ordinal() * 3 + 2] = normal.z;
				}
				Vector3f vertex = new Vector3f();
				for (int b = 0; b < visible.size(); b++) {
					Brick brick = visible.get(b);
					int[] data = brick.data[layer0];
					if (data == null) {
						continue;
					}
					int mask = masks.getInt(b);
					int[] starts = brick.starts[layer0];
					for (int f = 0; f < 6; f++) {
						if (((mask >> f) & 1) == 0) {
							continue;
						}
						for (int at = starts[f]; at < starts[f + 1]; at += STRIDE) {
							pm.transformPosition(Float.intBitsToFloat(data[at]),
									Float.intBitsToFloat(data[at + 1]),
									Float.intBitsToFloat(data[at + 2]), vertex);
							int facing = data[at + 7];
							int o = facing & 7;
							int color = (facing & FIXED_SHADE) != 0
									? data[at + 5]
									: ARGB.multiply(grays[o], data[at + 5]);
							buffer.addVertex(vertex.x, vertex.y, vertex.z, color,
									Float.intBitsToFloat(data[at + 3]),
									Float.intBitsToFloat(data[at + 4]),
									OverlayTexture.NO_OVERLAY, data[at + 6],
									normals[o * 3], normals[o * 3 + 1], normals[o * 3 + 2]);
						}
					}
				}
			});
		}
	}

	/** Per-channel mean of a neighbourhood's packed light, borrowing the centre's for unlit corners. */
	private static int blend(int a, int b, int c, int centre) {
		if (a == 0) a = centre;
		if (b == 0) b = centre;
		if (c == 0) c = centre;
		return (a + b + c + centre) >> 2 & 0xff00ff;
	}

	/** Samples packed light and occlusion for grid positions by reading the level at their rotated
	 * world position, or the grid's own cell where one is live. Results are cached per pass —
	 * neighbouring faces share most of their corners. */
	private static final class Sampler {
		/** Occlusion bit in a cached sample, above the packed light: 1L << 32. */
		private static final long OCCLUDES = 1L << 32;
		/** "Render-opaque" bit for corner AO: 1L << 33. Set for blocks that are solid to render
		 * (isSolidRender), used to decide whether a corner is hidden by both sides. */
		private static final long OPAQUE = 1L << 33;
		final ClientLevel level;
		final BlockGrid grid;
		final Vector3d origin;
		final Quaternionf transform;
		final Long2LongOpenHashMap cache = new Long2LongOpenHashMap();
		final Vector3f scratch = new Vector3f();
		final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		Sampler(ClientLevel level, BlockGrid grid, Vector3d origin, Quaternionf transform) {
			this.level = level;
			this.grid = grid;
			this.origin = origin;
			this.transform = transform;
			cache.defaultReturnValue(-1L);
		}

		static int light(long sample) {
			return (int) sample;
		}

		/** Corner AO shade: occluders darken. */
		static float shade(long sample) {
			return (sample & OCCLUDES) != 0 ? 0.2f : 1.0f;
		}

		/** Whether a cached sample is solid-to-the-eye for corner AO. */
		static boolean opaque(long sample) {
			return (sample & OPAQUE) != 0;
		}

		private void worldPos(int lx, int ly, int lz) {
			transform.transform(scratch.set(lx + 0.5f, ly + 0.5f, lz + 0.5f));
			pos.set(Mth.floor(origin.x + scratch.x), Mth.floor(origin.y + scratch.y),
					Mth.floor(origin.z + scratch.z));
		}

		/**
		 * Light for a live cell at its world position. When the world block there is solid its
		 * light reads black, so the block above it is sampled instead.
		 */
		int own(int id) {
			worldPos(grid.x(id), grid.y(id), grid.z(id));
			if (level.getBlockState(pos).isSolidRender()) {
				pos.move(Direction.UP);
			}
			return LightCoordsUtil.getLightCoords(level, pos);
		}

		long at(int lx, int ly, int lz) {
			long key = BlockPos.asLong(lx, ly, lz);
			long cached = cache.get(key);
			if (cached != -1L) {
				return cached;
			}
			worldPos(lx, ly, lz);
			int id = grid.liveAt(lx, ly, lz);
			long sample;
			if (id >= 0) {
				// A solid render cell gets no light of its own, so callers fall back to the
				// centre's light; it is marked opaque instead.
				BlockState state = grid.state(id);
				boolean solid = state.isSolidRender();
				long light = solid ? 0 : LightCoordsUtil.getLightCoords(level, pos) & 0xFFFFFFFFL;
				sample = light
						| (grid.kind(id) != CellKind.LOOSE ? OCCLUDES : 0)
						| (solid ? OPAQUE : 0);
			} else {
				// no live cell here: sample the world block
				var state = level.getBlockState(pos);
				long light = LightCoordsUtil.getLightCoords(level, pos) & 0xFFFFFFFFL;
				sample = light
						| (state.isCollisionShapeFullBlock(level, pos) ? OCCLUDES : 0)
						| (state.isSolidRender() ? OPAQUE : 0);
			}
			cache.put(key, sample);
			return sample;
		}
	}

	/** Which render layer a quad belongs to — an index into TYPES. */
	private static int layerOf(BakedQuad quad) {
		ChunkSectionLayer layer = quad.materialInfo().layer();
		return layer == ChunkSectionLayer.TRANSLUCENT ? 2
				: layer == ChunkSectionLayer.CUTOUT ? 1 : 0;
	}

	/** Gathers one cell's culled quads. */
	private static final class Builder {
		final BlockGrid grid;
		final ClientLevel level;
		final BlockPos tintPos;
		final boolean cullSoft;
		final RandomSource random = RandomSource.create();
		final List<BlockStateModelPart> parts = new ArrayList<>();

		Builder(BlockGroupEntity group) {
			this.grid = group.grid();
			this.level = (ClientLevel) group.level();
			this.tintPos = group.blockPosition();
			this.cullSoft = group.cullsInnerSoft();
		}

		/** Re-gather one cell: clear its old output, then cull + bake the current model. */
		void rebuild(GroupMesh mesh, int id) {
			for (List<Quad>[] byCell : mesh.layers) {
				byCell[id] = null;
			}
			mesh.special.clear(id);
			if (!grid.isLive(id)) {
				return;
			}
			BlockState state = grid.state(id);
			// cells without a plain block state model are marked special instead of meshed
			Object blockModel = Minecraft.getInstance().getModelManager()
					.getBlockModelSet().get(state);
			if (!(blockModel instanceof BlockStateModelWrapper)) {
				mesh.special.set(id);
				return;
			}
			if (state.getRenderShape() != RenderShape.MODEL) {
				return;
			}
			BlockStateModel model = Minecraft.getInstance().getModelManager()
					.getBlockStateModelSet().get(state);
			parts.clear();
			random.setSeed(42L + id * 31L);
			model.collectParts(random, parts);
			// resolved once per cell, lazily, so fully-hidden cells never touch the level
			List<BlockTintSource> tintSources = null;
			int[] tints = null;
			for (BlockStateModelPart part : parts) {
				for (int d = 0; d <= 6; d++) {
					Direction dir = d < 6 ? Direction.values()[d] : null;
					if (dir != null && hidden(id, dir)) {
						continue;
					}
					for (BakedQuad quad : part.getQuads(dir)) {
						int tint = -1;
						int index = quad.materialInfo().tintIndex();
						if (index >= 0) {
							if (tintSources == null) {
								tintSources = Minecraft.getInstance().getBlockColors()
										.getTintSources(state);
								tints = new int[tintSources.size()];
								for (int i = 0; i < tints.length; i++) {
									var source = tintSources.get(i);
									tints[i] = source == null
											? -1 : source.colorInWorld(state, level, tintPos);
								}
							}
							if (index < tints.length) {
								tint = tints[index];
							}
						}
						List<Quad>[] byCell = mesh.layers[layerOf(quad)];
						if (byCell[id] == null) {
							byCell[id] = new ArrayList<>();
						}
						byCell[id].add(new Quad(quad, tint));
					}
				}
			}
		}

		/** Whether a neighbouring cell hides the face: a solid-render neighbour, or two soft
		 * cells next to each other when soft interiors are culled. */
		private boolean hidden(int id, Direction dir) {
			int n = grid.liveAt(grid.x(id) + dir.getStepX(), grid.y(id) + dir.getStepY(),
					grid.z(id) + dir.getStepZ());
			if (n < 0) {
				return false;
			}
			if (grid.state(n).isSolidRender()) {
				return true;
			}
			return cullSoft
					&& grid.kind(id) == CellKind.SOFT
					&& grid.kind(n) == CellKind.SOFT;
		}
	}
}
