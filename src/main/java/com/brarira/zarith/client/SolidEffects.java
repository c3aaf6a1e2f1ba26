package com.brarira.zarith.client;

import com.brarira.zarith.api.SolidCover;
import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;
import com.brarira.zarith.group.BlockGroupEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Client-side particle and sound effects for Zarith's solids: smoke and crackling from burning
 * block groups, and rain landing on the tops of solids.
 */
public final class SolidEffects {
	private SolidEffects() {
	}

	/**
	 * Spawns this tick's fire and rain effects for every solid in the client level.
	 */
	static void tick(Minecraft mc) {
		ClientLevel level = mc.level;
		if (level == null || !ZarithSolids.any(level)) {
			return;
		}

		RandomSource random = level.getRandom();

		for (ZarithSolid solid : ZarithSolids.in(level)) {
			if (solid instanceof BlockGroupEntity group && !group.isRemoved() && group.onFire()) {
				burn(level, group, random);
			}
		}

		rain(mc, level, random);
	}

	/** The four horizontal sides and the top, for smoke out of a burning cell's open faces. */
	private static final Direction[] FIRE_SIDES = {
			Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.UP};

	/** The per-tick chance, scaled by the group's smoke amount, that a fire cell emits smoke. */
	private static final double SMOKE_CHANCE = 0.05;

	/**
	 * Every fire cell emits {@link net.minecraft.core.particles.ParticleTypes#LARGE_SMOKE}: from its
	 * top half when a block lies beneath it, otherwise from each listed face that has a neighbouring
	 * block. Occasionally a cosy-smoke column rises and a fire crackle plays.
	 */
	private static void burn(ClientLevel level, BlockGroupEntity group, RandomSource random) {
		double intensity = group.smokeAmount();
		long[] cells = group.fires().toLongArray();
		Direction[] grid = BlockGroupEntity.gridFrame(group.currentRotation());
		Direction east = grid[Direction.EAST.ordinal()];
		Direction up = grid[Direction.UP.ordinal()];
		Direction south = grid[Direction.SOUTH.ordinal()];
		double chance = SMOKE_CHANCE * intensity;
		Vector3d scratch = new Vector3d();

		double[] offset = new double[3];
		for (long cell : cells) {
			if (random.nextDouble() >= chance) {
				continue;
			}

			// A cell with a block below it smokes from within its upper half.
			boolean topFire = group.beside(cell, grid[Direction.DOWN.ordinal()]) >= 0;

			for (Direction normal : topFire ? new Direction[]{Direction.DOWN} : FIRE_SIDES) {
				// Otherwise only faces with a neighbouring block emit smoke.
				if (!topFire && group.beside(cell, grid[normal.ordinal()]) < 0) {
					continue;
				}
				for (int i = 0; i < (topFire ? 3 : 2); i++) {
					offset[0] = random.nextDouble() - 0.5;
					offset[1] = topFire ? random.nextDouble() * 0.5 : random.nextDouble() - 0.5;
					offset[2] = random.nextDouble() - 0.5;
					if (!topFire) {
						// Push the particle out to just inside the face along that face's axis.
						int axis = normal.getAxis() == Direction.Axis.X ? 0 : normal.getAxis() == Direction.Axis.Y ? 1 : 2;
						offset[axis] = normal.getAxisDirection().getStep() * (0.5 - random.nextDouble() * 0.1);
					}

					group.localToWorld(
							BlockPos.getX(cell) + 0.5 + east.getStepX() * offset[0] + up.getStepX() * offset[1] + south.getStepX() * offset[2],
							BlockPos.getY(cell) + 0.5 + east.getStepY() * offset[0] + up.getStepY() * offset[1] + south.getStepY() * offset[2],
							BlockPos.getZ(cell) + 0.5 + east.getStepZ() * offset[0] + up.getStepZ() * offset[1] + south.getStepZ() * offset[2],
							scratch);
					level.addParticle(ParticleTypes.LARGE_SMOKE, scratch.x, scratch.y, scratch.z, 0.0, 0.0, 0.0);
				}
			}
		}

		// A cosy-smoke column rising from one random fire cell.
		if (cells.length >= 2 && random.nextDouble() < intensity / 6.0) {
			group.spotToWorld(cells[random.nextInt(cells.length)], scratch);
			level.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
					scratch.x, scratch.y + 0.3, scratch.z, 0.0, 0.07, 0.0);
		}

		// Fire crackling from a random cell, one tick in sixteen.
		if (random.nextInt(16) == 0) {
			group.spotToWorld(cells[random.nextInt(cells.length)], scratch);
			level.playLocalSound(scratch.x, scratch.y, scratch.z, SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS,
					1.0F + random.nextFloat(), random.nextFloat() * 0.7F + 0.3F, false);
		}
	}

	/** Rain splashes on the tops of solids near the camera, where they are the highest cover. */
	private static void rain(Minecraft mc, ClientLevel level, RandomSource random) {
		float rainLevel = level.getRainLevel(1.0F);
		if (rainLevel <= 0.0F || mc.options.particles().get() == ParticleStatus.MINIMAL) {
			return;
		}

		Camera camera = mc.gameRenderer.mainCamera();
		Vec3 eye = camera.position();
		// Ten blocks horizontally and twelve vertically around the camera.
		AABB near = new AABB(eye, eye).inflate(10.0, 12.0, 10.0);
		float density = 0.2F * rainLevel * rainLevel * (mc.options.particles().get() == ParticleStatus.DECREASED ? 0.5F : 1.0F);
		BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

		for (ZarithSolid solid : ZarithSolids.near(level, near)) {
			AABB box = solid.solidBounds().intersect(near);

			for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
				for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
					if (random.nextFloat() >= density) {
						continue;
					}

					double top = solid.coverTop(x, z);
					if (Double.isNaN(top)) {
						continue;
					}

					// Skip columns where another solid's cover or a world block sits above this one.
					if (top < SolidCover.top(level, x, z) - 1.0E-6
							|| level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) > top) {
						continue;
					}

					// Only where the biome rains at that height.
					probe.set(x, Mth.floor(top), z);
					if (level.getBiome(probe).value().getPrecipitationAt(probe, level.getSeaLevel())
							!= Biome.Precipitation.RAIN) {
						continue;
					}

					double px = x + random.nextDouble();
					double pz = z + random.nextDouble();
					double py = solid.topAt(px, pz);
					if (!Double.isNaN(py)) {
						level.addParticle(ParticleTypes.RAIN, px, py + 0.01, pz, 0.0, 0.0, 0.0);
					}
				}
			}
		}
	}
}
