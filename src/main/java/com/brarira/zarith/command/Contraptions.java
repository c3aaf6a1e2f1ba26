package com.brarira.zarith.command;

import com.brarira.zarith.core.physics.JointSettings;
import com.brarira.zarith.core.physics.VehicleSettings;
import com.brarira.zarith.entity.PhysicsBlockEntity;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.CellKind;
import com.brarira.zarith.group.GroupVehicle;
import com.brarira.zarith.physics.BlockBodies;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Contraption builders: turn a selection of the world into physics contraptions, or spawn ropes,
 * cloth lattices and vehicles. The one hard cap is {@link #MAX_ASSEMBLE} blocks per assembly.
 */
public final class Contraptions {

    /** Sanity cap on the blocks taken by one assembly. */
    public static final int MAX_ASSEMBLE = 32_768;
    public static final double MAX_ROPE = 64.0;
    /** Flag bit: leave the contraption free instead of anchoring it to the world. */
    public static final int LOOSE = 64;

    private Contraptions() {}

    /** Resolve a block id (e.g. "oak_planks") to its default state. */
    public static BlockState block(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id)).defaultBlockState();
    }

    /** Whether a block may become a contraption: not air, no fluid, no block entity, and not
     * unbreakable (negative destroy time). Everything else stays in the world. */
    public static boolean movable(BlockState state) {
        return !state.isAir() && state.getFluidState().isEmpty() && !state.hasBlockEntity()
                && state.getBlock().defaultDestroyTime() >= 0.0F;
    }

    // ---- assemble: lift the blocks in a selected region into one contraption --------------------

    /**
     * Pick up the movable blocks in {@code [min, max]} (inclusive both ends) as one new
     * contraption spawned at the region's minimum corner, in place: the originals are erased,
     * then the contraption is spawned. Blocks without collision are taken as loose cells.
     * Returns the number of blocks moved, or 0 if the selection holds no solid block.
     */
    public static int assemble(final ServerLevel level, final BlockPos min, final BlockPos max, final int flags) {
        final BlockGrid grid = new BlockGrid();
        final List<BlockPos> taken = new ArrayList<>();
        for (final BlockPos pos : BlockPos.betweenClosed(min, max)) {
            final BlockState state = level.getBlockState(pos);
            if (!movable(state)) continue;
            final CellKind kind = state.getCollisionShape(level, pos).isEmpty() ? CellKind.LOOSE : CellKind.SOLID;
            grid.add(pos.getX() - min.getX(), pos.getY() - min.getY(), pos.getZ() - min.getZ(), state, kind);
            taken.add(pos.immutable());
            if (taken.size() >= MAX_ASSEMBLE) break; // sanity cap on a single body
        }
        if (grid.liveSolidCount() == 0) return 0; // nothing substantial in the selection
        for (final BlockPos pos : taken) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
        }
        // origin = the region minimum corner
        level.addFreshEntity(PhysicsBlockEntity.create(level, grid,
                new Vector3d(min.getX(), min.getY(), min.getZ()), new Quaternionf(), flags & ~LOOSE));
        return taken.size();
    }

    // ---- rope: single-block links in a chain between two points ---------------------------------

    /**
     * Build a rope (or chain, or rod) between two world points: one {@code state} block per unit
     * of length, each link spanning an equal share. Adjacent links are joined end-to-end with ball
     * joints and, unless {@link #LOOSE} is set, the end links are anchored to the world at the two
     * points. Returns the link count.
     */
    public static int rope(final ServerLevel level, final Vec3 from, final Vec3 to, final BlockState state, final int flags) {
        final double length = from.distanceTo(to);
        final Vector3f dir = new Vector3f(
                (float) (to.x - from.x), (float) (to.y - from.y), (float) (to.z - from.z)).normalize();
        final int count = Math.max(1, (int) Math.ceil(length - 0.001)); // 1 link per unit of length
        final float linkLength = (float) (length / count); // every link gets exactly this much span
        final boolean upright = longInY(state);
        // lay the block: tall blocks stand along the rope (local Y), others lie along local X
        final Quaternionf turn = upright
                ? new Quaternionf().rotationTo(0, 1, 0, dir.x, dir.y, dir.z)
                : alongX(dir);
        final Vector3f axis = upright ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0); // local +long
        final List<PhysicsBlockEntity> links = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            final double t = (i + 0.5) * linkLength;
            links.add(PhysicsBlockEntity.create(level, state,
                    from.add(dir.x * t, dir.y * t, dir.z * t), turn, flags & ~LOOSE));
        }
        // the two ends of a link along its long axis, in block-local coordinates
        final float h = linkLength * 0.5F;
        final Vector3d back = new Vector3d(0.5 - axis.x * h, 0.5 - axis.y * h, 0.5 - axis.z * h);
        final Vector3d front = new Vector3d(0.5 + axis.x * h, 0.5 + axis.y * h, 0.5 + axis.z * h);
        // Link i connects to i+1 at the shared endpoint: link i's front is link i+1's back.
        for (int i = 0; i + 1 < count; i++) {
            links.get(i).link(links.get(i + 1), JointSettings.of(JointSettings.Kind.BALL)
                    .anchors(front.x, front.y, front.z, back.x, back.y, back.z));
        }
        if ((flags & LOOSE) == 0) {
            links.get(0).link(null, JointSettings.of(JointSettings.Kind.BALL)
                    .anchors(back.x, back.y, back.z, from.x, from.y, from.z));
            links.get(count - 1).link(null, JointSettings.of(JointSettings.Kind.BALL)
                    .anchors(front.x, front.y, front.z, to.x, to.y, to.z));
        }
        for (final PhysicsBlockEntity link : links) level.addFreshEntity(link);
        return count;
    }

    // ---- cloth: building-block lattices that swing by their own weight --------------------------

    /**
     * Build a swinging lattice of {@code state} blocks: {@code width} across the hung face,
     * {@code height} down. Each block is ball-jointed to its right and lower neighbours and tied
     * to its diagonal neighbours with ropes. Unless {@link #LOOSE} is set, the top row hangs from
     * the world. Returns the block count.
     */
    public static int cloth(final ServerLevel level, final Vec3 topCentre, final Vec3 facing,
                             final int width, final int height, final BlockState state, final int flags) {
        // horizontal facing, defaulting to +Z when the given one is vertical
        final Vector3f h = new Vector3f((float) facing.x, 0, (float) facing.z);
        if (h.lengthSquared() < 1.0e-6f) h.set(0, 0, 1);
        h.normalize();
        final Vector3f r = new Vector3f(-h.z, 0, h.x); // horizontal across the hanging face
        // columns along r, rows straight down
        final Quaternionf turn = new Quaternionf()
                .setFromNormalized(new Matrix3f(r.x, r.y, r.z, h.x, h.y, h.z, 0, 1, 0));
        final AABB bounds = BlockBodies.localBounds(state);
        final double y = 0.5 + (bounds.minY + bounds.maxY) * 0.5; // vertical middle of the block's bounds
        final PhysicsBlockEntity[][] grid = new PhysicsBlockEntity[width][height];
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                final double across = i - (width - 1) * 0.5;
                final Vec3 centre = topCentre.add(r.x * across, -(j + 0.5), r.z * across);
                grid[i][j] = PhysicsBlockEntity.create(level, state, centre, turn, flags & ~LOOSE);
            }
        }
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // ball joints on the shared edge with the next column and the next row
                if (i + 1 < width) grid[i][j].link(grid[i + 1][j], JointSettings.of(JointSettings.Kind.BALL)
                        .anchors(1.0, y, 0.5, 0.0, y, 0.5));
                if (j + 1 < height) grid[i][j].link(grid[i][j + 1], JointSettings.of(JointSettings.Kind.BALL)
                        .anchors(0.5, y, 0.0, 0.5, y, 1.0));
                // centre-to-centre diagonal ropes keep a square from racking flat
                if (i + 1 < width && j + 1 < height) {
                    grid[i][j].link(grid[i + 1][j + 1], JointSettings.of(JointSettings.Kind.ROPE)
                            .anchors(0.5, y, 0.5, 0.5, y, 0.5));
                    grid[i + 1][j].link(grid[i][j + 1], JointSettings.of(JointSettings.Kind.ROPE)
                            .anchors(0.5, y, 0.5, 0.5, y, 0.5));
                }
            }
        }
        if ((flags & LOOSE) == 0) {
            for (int i = 0; i < width; i++) {
                final double across = i - (width - 1) * 0.5;
                final Vec3 centre = topCentre.add(r.x * across, -0.5, r.z * across);
                // two world anchors per top block
                for (final double pos : new double[] {0.1, 0.9}) {
                    // the anchor's offset from the block centre, rotated into world space
                    final Vector3f offset = turn.transform(new Vector3f(
                            (float) pos - 0.5f, (float) y - 0.5f, 0.5f));
                    grid[i][0].link(null, JointSettings.of(JointSettings.Kind.BALL)
                            .anchors(pos, y, 1.0, centre.x + offset.x, centre.y + offset.y, centre.z + offset.z));
                }
            }
        }
        for (final PhysicsBlockEntity[] column : grid) {
            for (final PhysicsBlockEntity block : column) level.addFreshEntity(block);
        }
        return width * height;
    }

    // ---- car: rigid body + four wheels + a vehicle controller -----------------------------------

    /**
     * A drivable car: a 3x6 body with a raised front row, four wheels drawn as {@code wheelState}
     * and a vehicle controller. {@code manual} selects the manual gearbox. Returns the body entity,
     * which carries the vehicle.
     */
    public static PhysicsBlockEntity car(final ServerLevel level, final Vec3 at, final Vec3 facing,
                                          final BlockState bodyBlock, final BlockState wheelState,
                                          final boolean manual) {
        final BlockGrid grid = new BlockGrid();
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 6; z++) grid.add(x, 1, z, bodyBlock, CellKind.SOLID);
            grid.add(x, 2, 5, bodyBlock, CellKind.SOLID); // front band, lifted a block
        }
        final VehicleSettings car = new VehicleSettings();
        car.wheelRadius = 0.55f;
        car.suspensionMax = 0.6f;
        // steering falls off with speed
        car.steerFalloffSpeed = 10.0f;
        car.manualGearbox = manual;
        // wheels at the body's corners; those with z > 3 are the front wheels
        final float[][] mounts = {{3.0f, 5.1f}, {0.0f, 5.1f}, {3.0f, 0.9f}, {0.0f, 0.9f}};
        for (final float[] m : mounts) {
            final boolean front = m[1] > 3.0f;
            car.addWheel(m[0], 1.2f, m[1], front).suspension(Float.NaN, Float.NaN, front ? 1.5f : 1.7f, 0.5f);
        }
        final GroupVehicle vehicle = new GroupVehicle(car, 1.5f, 2.0f, 2.5f);
        // the block drawn for each wheel
        vehicle.wheelState = wheelState;
        // extra ballast of a quarter of the body's mass
        vehicle.ballast(0.25f * grid.liveCount()
                * BlockBodies.density(bodyBlock), 0, 1.0f, 1, 3.0f, 1.25f, 5.0f);
        return spawnVehicle(level, at, facing, grid, vehicle, 1.5f, 3.0f);
    }

    /**
     * A two-wheel motorcycle: a single 1x1x3 rail of {@code frameBlock}, a steered front wheel
     * that is not driven and a driven rear wheel, both drawn as {@code wheelState}. Returns the
     * body entity, which carries the vehicle.
     */
    public static PhysicsBlockEntity motorcycle(final ServerLevel level, final Vec3 at, final Vec3 facing,
                                                 final BlockState frameBlock, final BlockState wheelState) {
        final BlockGrid grid = new BlockGrid();
        for (int z = 0; z < 3; z++) grid.add(0, 1, z, frameBlock, CellKind.SOLID); // 1x1x3 rail
        final VehicleSettings bike = new VehicleSettings();
        bike.kind = VehicleSettings.Kind.MOTORCYCLE;
        bike.wheelRadius = 0.55f;
        bike.wheelWidth = 0.2f;
        bike.suspensionMax = 0.6f;
        bike.maxSteerAngle = 0.5f;
        bike.steerFalloffSpeed = 6.0f;
        bike.addWheel(0.5f, 1.2f, 3.3f, true).drive(0).suspension(Float.NaN, Float.NaN, 1.5f, 0.5f);
        bike.addWheel(0.5f, 1.2f, -0.3f, false).suspension(Float.NaN, Float.NaN, 1.8f, 0.5f);
        final GroupVehicle vehicle = new GroupVehicle(bike, 0.5f, 2.0f, 1.2f);
        vehicle.wheelState = wheelState;
        return spawnVehicle(level, at, facing, grid, vehicle, 0.5f, 1.5f);
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Build an entity from {@code grid}, aim it at {@code facing}, place it so the pivot
     *  {@code (px, pz)} lands on {@code at}, and attach {@code vehicle}. */
    private static PhysicsBlockEntity spawnVehicle(final ServerLevel level, final Vec3 at, final Vec3 facing,
                                                    final BlockGrid grid, final GroupVehicle vehicle,
                                                    final float px, final float pz) {
        final Quaternionf turn = new Quaternionf().rotationY((float) Math.atan2(facing.x, facing.z));
        final Vector3f pivot = turn.transform(new Vector3f(px, 0, pz));
        // spawned 0.3 below the given point
        final PhysicsBlockEntity entity = PhysicsBlockEntity.create(level, grid,
                new Vector3d(at.x - pivot.x, at.y - 0.3, at.z - pivot.z), turn, PhysicsBlockEntity.COLLISION);
        entity.setVehicle(vehicle);
        level.addFreshEntity(entity);
        return entity;
    }

    private static boolean longInY(final BlockState state) {
        final AABB b = BlockBodies.localBounds(state);
        return b.getYsize() > 1.5 * Math.max(b.getXsize(), b.getZsize());
    }

    private static Quaternionf alongX(final Vector3f dir) {
        final float horizontal = (float) Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        final float yaw = horizontal < 1.0e-4f ? 0.0f : (float) Math.atan2(-dir.z, dir.x);
        final float pitch = (float) Math.atan2(dir.y, horizontal);
        return new Quaternionf().rotateY(yaw).rotateZ(pitch);
    }
}
