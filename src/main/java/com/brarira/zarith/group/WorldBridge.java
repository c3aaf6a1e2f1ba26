/*
 * Lets a block group that rests squarely on the world grid act as if its cells were world blocks,
 * and maps positions, block states and directions between the group's hosted coordinates and world
 * positions. Each group tick advances a per-group Tracker. Once a near-axis pose has been held
 * long enough, tick builds a Snap with frozen pose and world bounds and files it into a static
 * per-level chunk index. Air reads, neighbour updates, writes, hopper lookups and entity queries
 * look a snap up through that index, with the static total counter as a cheap first test. Piston
 * moves are bracketed by beginMove and endMove on a per-thread stack, and the write hooks consult
 * the innermost open move to send each write to the side that owns it.
 */
package com.brarira.zarith.group;

import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Lets a group resting square on the world grid interact with the world as if
 * its blocks were placed there.
 *
 * <p>
 * Once a group has held a pose with its local +Y up and its local +X along a
 * horizontal world axis for a few ticks, it is filed as a {@link Snap}:
 *
 * <ul>
 * <li><b>Reads.</b> A world read that finds air inside a snapped cell returns
 * the cell's block, rotated onto the world grid.</li>
 * <li><b>Faces.</b> Filing and releasing a snap sends neighbour updates across
 * the group's outer faces, both to the world blocks beside them and to the
 * hosted cells facing those blocks.</li>
 * <li><b>Writes.</b> Writes to an empty hosted coordinate beside a cell go to
 * the world block it maps to, or to another snap's cell there.</li>
 * <li><b>Pistons.</b> Blocks a piston moves between the world and a snap land
 * on the side that owns their destination.</li>
 * <li><b>Containers.</b> Hoppers find containers on the other side of the
 * boundary.</li>
 * </ul>
 *
 * <p>
 * Off the grid, every coordinate reads exactly as before.
 */
public final class WorldBridge {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private WorldBridge() {
    }

    /// Minimum axis component for a local axis to count as aligned with a world
    /// axis.
    private static final float SQUARE = 0.985f;
    /// Pose drift (blocks) over which a rest pose no longer counts as the same
    /// rest.
    private static final double HOLD = 0.15;
    /// Linear speed above which the group is not considered at rest.
    private static final float STILL_SPEED = 0.25f;
    /// Angular speed above which the group is not considered at rest.
    private static final float STILL_SPIN = 0.05f;
    /// Ticks a near-axis pose must be held before the snap files.
    private static final int SETTLE_TICKS = 10;
    /// Cap on the boundary faces collected for one notification pass.
    private static final int MAX_BOUNDARY = 60000;

    // -------------------------------------------------------------------------
    // The snap registry.
    // -------------------------------------------------------------------------

    /**
     * Filed snaps per level, keyed by chunk. {@code total} counts filed snaps,
     * so readers outside any snap cost a single field read.
     */
    private static final Map<Level, Long2ObjectOpenHashMap<List<Snap>>> SNAPS = new WeakHashMap<>();
    /**
     * Changed only in file, which Snap.filed guards against double counting, so this is the number
     * of filed snaps across all levels. A non-zero value says nothing about any one level, which
     * is why active and at still consult SNAPS.
     */
    private static int total;

    /**
     * A group holding itself square on the grid.
     */
    public static final class Snap {
        /**
         * Owning group; its grid is read live, so cells added or removed after filing show up at
         * once in cellAt and worldRead.
         */
        public final BlockGroupEntity group;
        /**
         * Captured once so that filing and unfiling always use the same SNAPS key.
         */
        final Level level;
        /**
         * The group's hosted slot, passed to HostedBlocks.pos to build hosted coordinates. tick
         * never builds a snap with a negative slot.
         */
        final int slot;
        /// Rotation from the group's grid onto the world grid.
        public final Rotation toWorld;
        /// Rotation from the world grid onto the group's grid.
        public final Rotation toGrid;
        /**
         * Copied pose; later motion of the group leaves it unchanged, and tick measures drift
         * against it to decide whether the snap still holds.
         */
        final Vector3d origin;
        final Quaternionf rotation;
        /**
         * The conjugate undoes the rotation when the quaternion has unit length, and gridOf uses
         * it to map world points back into the grid.
         */
        private final Quaternionf inverse;
        /**
         * True while the snap sits in SNAPS, which lets file ignore a repeated add or remove.
         */
        boolean filed;

        /**
         * Copies the vectors so the snap keeps the pose it had when it was built, and derives
         * toGrid and the inverse quaternion once instead of on every lookup.
         */
        Snap(BlockGroupEntity group, int slot, Rotation toWorld, Vector3d origin, Quaternionf rotation) {
            this.group = group;
            this.level = group.level();
            this.slot = slot;
            this.toWorld = toWorld;
            this.toGrid = inverse(toWorld);
            this.origin = new Vector3d(origin);
            this.rotation = new Quaternionf(rotation);
            this.inverse = new Quaternionf(rotation).conjugate();
        }

        // Bounding box in world block coordinates, inclusive.
        // Tagged with the grid version it was built from.
        int version = -1;
        /**
         * Filled by bounds. file reads them to pick chunks, so they must describe the same box
         * when a snap is filed and when it is unfiled.
         */
        int minX, minY, minZ, maxX, maxY, maxZ;

        /**
         * Turns the grid's bounds box into a world block box by rotating its eight corners, adding
         * the origin and flooring each one. Bits 0, 1 and 2 of the corner index choose the high x,
         * y and z values. For example, corner 5 (binary 101) takes b[3], b[1], b[5]. It also
         * records the grid version, so tick can tell when the box is stale.
         */
        void bounds() {
            this.version = group.grid().version();
            int[] b = group.grid().bounds();
            // Starting at the extremes lets the first corner set both the minimum and the maximum.
            minX = minY = minZ = Integer.MAX_VALUE;
            maxX = maxY = maxZ = Integer.MIN_VALUE;
            Vector3f v = new Vector3f();
            for (int corner = 0; corner < 8; corner++) {
                rotation.transform(
                        (corner & 1) == 0 ? b[0] : b[3],
                        (corner & 2) == 0 ? b[1] : b[4],
                        (corner & 4) == 0 ? b[2] : b[5],
                        v);
                // Flooring the double sums gives block indices, including negative ones such as
                // -0.2 becoming -1.
                int x = Mth.floor(origin.x + v.x);
                int y = Mth.floor(origin.y + v.y);
                int z = Mth.floor(origin.z + v.z);
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
            }
        }

        /**
         * Whether the world block is inside the snap's bounds, so a miss
         * costs six compares.
         */
        boolean near(BlockPos world) {
            // Six integer compares screen out most positions before cellAt's quaternion transform
            // runs.
            return world.getX() >= minX && world.getX() <= maxX
                    && world.getY() >= minY && world.getY() <= maxY
                    && world.getZ() >= minZ && world.getZ() <= maxZ;
        }

        /**
         * World block under a grid cell's centre.
         */
        public BlockPos worldOfGrid(int gx, int gy, int gz) {
            // Uses the cell centre, so the small float error of a near-axis rotation cannot push
            // the result across a block face. With an identity rotation and origin (10, 64, -3),
            // cell (0, 0, 0) has its centre at (10.5, 64.5, -2.5), which is block (10, 64, -3).
            Vector3f v = rotation.transform(gx + 0.5f, gy + 0.5f, gz + 0.5f, new Vector3f());
            return BlockPos.containing(origin.x + v.x, origin.y + v.y, origin.z + v.z);
        }

        /**
         * Maps a world block's centre into grid space. Callers floor the result to get a grid
         * cell, and the centre offset again keeps rounding off the cell faces.
         */
        private Vector3f gridOf(BlockPos world) {
            return inverse.transform(
                    (float) (world.getX() + 0.5 - origin.x),
                    (float) (world.getY() + 0.5 - origin.y),
                    (float) (world.getZ() + 0.5 - origin.z),
                    new Vector3f());
        }

        /**
         * World block a hosted coordinate's cell maps to.
         */
        public BlockPos worldOf(BlockPos hosted) {
            // Splits the hosted coordinate into grid x, y and z through HostedBlocks, with y
            // needing the level, and then maps that cell's centre into the world.
            return worldOfGrid(HostedBlocks.gridX(hosted), HostedBlocks.gridY(level, hosted), HostedBlocks.gridZ(hosted));
        }

        /**
         * The world position a hosted coordinate maps to, or {@code null}
         * when a live cell of this group occupies it.
         */
        public BlockPos besideOf(BlockPos hosted) {
            // Positions where this snap has a live cell are excluded, so callers only get
            // positions that lie outside the group.
            BlockPos world = worldOf(hosted);
            return cellAt(world) == -1 ? world : null;
        }

        /**
         * Hosted coordinate standing for a world position.
         */
        public BlockPos hostedOf(BlockPos world) {
            // Floors the grid point and builds a hosted coordinate in this snap's slot. Callers
            // check the result for null before writing through it.
            Vector3f g = gridOf(world);
            return HostedBlocks.pos(level, slot,
                    Mth.floor(g.x), Mth.floor(g.y), Mth.floor(g.z));
        }

        /**
         * Live cell at a world block, or -1 when there is none.
         */
        public int cellAt(BlockPos world) {
            Vector3f g = gridOf(world);
            // Returns -1 both for empty grid cells and for positions outside the grid.
            return group.grid().liveAt(Mth.floor(g.x), Mth.floor(g.y), Mth.floor(g.z));
        }

        /**
         * A grid-local direction on the world's axes.
         */
        public Direction dirToWorld(Direction direction) {
            // Minecraft's Rotation turns only about the vertical axis, so UP and DOWN pass through
            // unchanged. That matches a snap, whose local +Y always points up.
            return toWorld.rotate(direction);
        }

        /**
         * A world direction on the group's local axes.
         */
        public Direction dirToGrid(Direction direction) {
            return toGrid.rotate(direction);
        }

        /**
         * A grid block state re-oriented to lie on the world grid.
         */
        public BlockState stateToWorld(BlockState state) {
            // Skips the state rotation call for the common unrotated case.
            return toWorld == Rotation.NONE ? state : state.rotate(toWorld);
        }

        /**
         * A world block state re-oriented to the group's local grid.
         */
        public BlockState stateToGrid(BlockState state) {
            return toGrid == Rotation.NONE ? state : state.rotate(toGrid);
        }
    }

    /**
     * Rotation undoing a rotation.
     */
    private static Rotation inverse(Rotation rotation) {
        // A quarter turn is undone by the opposite quarter turn. NONE and CLOCKWISE_180 each undo
        // themselves, so they fall through to the default.
        return switch (rotation) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> rotation;
        };
    }

    // -------------------------------------------------------------------------
    // Reads.
    // -------------------------------------------------------------------------

    /**
     * Whether the level currently holds a snapped group.
     */
    public static boolean active(Level level) {
        // The cheap counter is tested first, so levels without snaps cost one field read. Client
        // levels never report a snap.
        return total > 0 && !level.isClientSide() && SNAPS.containsKey(level);
    }

    /**
     * The snap whose live cell occupies a world position, if any. Hosted
     * coordinates never match.
     */
    public static Snap at(Level level, BlockPos world) {
        // Hosted coordinates are excluded because a snap's cells are looked up by world position
        // only.
        if (total == 0 || level.isClientSide() || HostedBlocks.isHosted(world)) {
            return null;
        }
        Long2ObjectOpenHashMap<List<Snap>> filed = SNAPS.get(level);
        // A snap is filed into every chunk column its bounds touch, so the list for the position's
        // own chunk already holds every candidate.
        List<Snap> snaps = filed == null ? null : filed.get(chunkKey(world.getX() >> 4, world.getZ() >> 4));
        if (snaps == null) {
            return null;
        }
        // The first snap with a live cell there wins.
        for (int i = 0; i < snaps.size(); i++) {
            Snap snap = snaps.get(i);
            // near runs before cellAt so the cheap box test rejects most snaps.
            if (snap.near(world) && snap.cellAt(world) != -1) {
                return snap;
            }
        }
        return null;
    }

    /**
     * Substitutes a snapped cell's block for a world read that found air.
     */
    public static BlockState worldRead(Level level, BlockPos pos, BlockState original) {
        // Any non-air world block wins; a snapped cell only ever fills air.
        if (total == 0 || !original.isAir()) {
            return original;
        }
        Snap snap = at(level, pos);
        if (snap == null) {
            return original;
        }
        int cell = snap.cellAt(pos);
        // The grid state is rotated onto the world grid. With toWorld CLOCKWISE_90, a stair facing
        // north in the grid reads as facing east in the world.
        return cell == -1 ? original : snap.stateToWorld(snap.group.grid().state(cell));
    }

    /**
     * The hosted coordinate standing for a world position that reads air,
     * when a snapped cell occupies it.
     */
    public static BlockPos hostedAt(Level level, BlockPos world) {
        // A non-air world block means no snapped cell is reported there, matching worldRead's rule
        // that the world wins.
        if (total == 0 || !level.getBlockState(world).isAir()) {
            return null;
        }
        Snap snap = at(level, world);
        return snap == null ? null : snap.hostedOf(world);
    }

    // -------------------------------------------------------------------------
    // Ticked every group tick: confirms squaring, files or releases the
    // snap.
    // -------------------------------------------------------------------------

    /**
     * Per-group tracking state for the bridge.
     */
    public static final class Tracker {
        /**
         * The filed snap, or null while the group is unsnapped or still settling.
         */
        Snap snap;
        /// Rotation of the pose being held while waiting to snap.
        Rotation candidate;
        /// Pose the candidate was first seen in.
        final Vector3d origin = new Vector3d();
        /**
         * Copied into this tracker's own objects by set, so later motion of the group does not
         * move the reference pose.
         */
        final Quaternionf rotation = new Quaternionf();
        /**
         * Number of consecutive ticks the candidate rotation and pose have held; reset to 0
         * whenever no square rotation is found.
         */
        int wait;
    }

    /**
     * Runs on the server only. An existing snap is kept while the rotation matches and drift stays
     * within HOLD. Otherwise it is released, and a new snap is filed once the same quarter
     * rotation has held for SETTLE_TICKS ticks. The first tick in a pose sets wait to 1 and each
     * later tick adds one, so filing happens on the tenth tick. Because release clears the
     * candidate, turning from one square pose straight into another starts the count again at 1.
     */
    static void tick(BlockGroupEntity group) {
        if (!(group.level() instanceof ServerLevel level)) {
            return;
        }
        Tracker tracker = group.bridge;
        Rotation quarter = quarter(group);
        Snap snap = tracker.snap;
        // Same rotation and no more than HOLD of drift: the snap is kept.
        if (snap != null && quarter == snap.toWorld
                && drift(group, snap.origin, snap.rotation) <= HOLD) {
            // Refile when the grid changed since the bounds were taken.
            if (snap.version != group.grid().version()) {
                // The snap is unfiled with its old bounds before they are recomputed. If bounds
                // ran first, file would walk the new chunk range and leave stale entries in chunks
                // only the old box covered.
                file(snap, false);
                snap.bounds();
                file(snap, true);
            }
            return;
        }
        if (snap != null) {
            // Releasing also clears the candidate and wait, so the count below starts fresh.
            release(group, true);
        }
        if (quarter == null) {
            tracker.candidate = null;
            tracker.wait = 0;
            return;
        }
        // Count the ticks the same rotation and pose are held.
        if (quarter == tracker.candidate && drift(group, tracker.origin, tracker.rotation) <= HOLD) {
            tracker.wait++;
        } else {
            tracker.candidate = quarter;
            // The pose is copied into the tracker so that drift is measured from the first tick of
            // this candidate, not from the previous tick.
            tracker.origin.set(group.origin);
            tracker.rotation.set(group.rotation);
            tracker.wait = 1;
        }
        if (tracker.wait < SETTLE_TICKS) {
            return;
        }
        // A group without a hosted slot cannot snap.
        int slot = group.blockEntities().slot();
        // With no slot there is nowhere to host coordinates, so no snap is filed. wait keeps
        // growing, and filing is retried every tick.
        if (slot < 0) {
            return;
        }
        // The Snap constructor copies the pose, so the snap keeps this exact pose as its
        // reference.
        snap = new Snap(group, slot, quarter, group.origin, group.rotation);
        snap.bounds();
        tracker.snap = snap;
        // The snap is filed before boundary runs, so neighbours reacting to the updates can
        // already find its cells through worldRead.
        file(snap, true);
        boundary(level, snap, true);
    }

    /**
     * Unfiles a snap, notifying its boundary faces if {@code notify}.
     */
    static void release(BlockGroupEntity group, boolean notify) {
        // Tracker state is cleared before unfiling. Boundary updates run only after unfiling, so
        // the notified neighbours no longer find the cells and read air.
        Snap snap = group.bridge.snap;
        if (snap == null) {
            return;
        }
        group.bridge.snap = null;
        group.bridge.candidate = null;
        group.bridge.wait = 0;
        file(snap, false);
        if (notify && snap.level instanceof ServerLevel level) {
            boundary(level, snap, false);
        }
    }

    /**
     * Files a snap over (or lifts it from) its world chunks.
     */
    private static void file(Snap snap, boolean add) {
        // Repeated adds or removes are ignored, which keeps total equal to the number of filed
        // snaps.
        if (snap.filed == add) {
            return;
        }
        snap.filed = add;
        // total and filed change even when the level has no map left to remove from, which keeps
        // the counter tied to the filed flag.
        total += add ? 1 : -1;
        Long2ObjectOpenHashMap<List<Snap>> filed = SNAPS.get(snap.level);
        if (filed == null) {
            if (!add) {
                return;
            }
            filed = new Long2ObjectOpenHashMap<>();
            SNAPS.put(snap.level, filed);
        }
        // An arithmetic shift by 4 floors to chunk indices, negatives included. minX = -1 and maxX
        // = 17 give chunks -1 through 1, which is three columns.
        for (int cx = snap.minX >> 4; cx <= snap.maxX >> 4; cx++) {
            for (int cz = snap.minZ >> 4; cz <= snap.maxZ >> 4; cz++) {
                long key = chunkKey(cx, cz);
                List<Snap> snaps = filed.get(key);
                if (add) {
                    if (snaps == null) {
                        filed.put(key, snaps = new ArrayList<>(2));
                    }
                    snaps.add(snap);
                } else if (snaps != null) {
                    // Snap does not override equals, so removal goes by identity and takes only
                    // this snap out.
                    snaps.remove(snap);
                    if (snaps.isEmpty()) {
                        filed.remove(key);
                    }
                }
            }
        }
        // An empty level map is dropped, so containsKey in active holds only while the level has
        // at least one snap.
        if (filed.isEmpty()) {
            SNAPS.remove(snap.level);
        }
    }

    /**
     * Packs cx into the high 32 bits and cz into the low 32 bits. Masking cz keeps a negative
     * value from sign-extending over cx. For example, cx = 1, cz = -1 gives 0x00000001FFFFFFFF.
     */
    private static long chunkKey(int cx, int cz) {
        return (long) cx << 32 | cz & 0xFFFFFFFFL;
    }

    // -------------------------------------------------------------------------
    // Squaring detection.
    // -------------------------------------------------------------------------

    /**
     * Rotation the group is resting square in, or {@code null} while it is
     * moving, tilted or empty.
     */
    private static Rotation quarter(BlockGroupEntity group) {
        // A removed or empty group never counts as square.
        if (group.isRemoved() || group.grid().liveCount() == 0) {
            return null;
        }
        // Still moving or spinning.
        if (group.linear.length() > STILL_SPEED || group.angular.length() > STILL_SPIN) {
            return null;
        }
        // Local Y must point up.
        if (group.worldDirection(0f, 1f, 0f).y < SQUARE) {
            return null;
        }
        // Local X aligned to a horizontal world axis (positive or
        // negative side).
        Vector3f east = group.worldDirection(1f, 0f, 0f);
        // The checks try each horizontal axis in turn. At most one can pass, because a unit vector
        // cannot have two components above 0.985. Local +X pointing to world +Z (south) is a
        // clockwise quarter turn from east seen from above, which matches Rotation.CLOCKWISE_90
        // mapping EAST to SOUTH.
        if (east.x > SQUARE) {
            return Rotation.NONE;
        }
        if (east.z > SQUARE) {
            return Rotation.CLOCKWISE_90;
        }
        if (east.x < -SQUARE) {
            return Rotation.CLOCKWISE_180;
        }
        if (east.z < -SQUARE) {
            return Rotation.COUNTERCLOCKWISE_90;
        }
        return null;
    }

    /**
     * Largest distance a bounds corner lies from where the given pose
     * ({@code origin}, {@code ref}) would put it.
     */
    private static double drift(BlockGroupEntity group, Vector3d origin, Quaternionf ref) {
        // Both poses are applied to each of the eight corners of the grid box, and the largest
        // squared gap is kept so the square root is taken only once. A pure shift of 0.1 blocks
        // gives 0.1, within HOLD. Corners far from the origin move further under the same turn:
        // 0.01 radians moves a corner 20 blocks away by about 0.2, so a large group tolerates less
        // spin.
        int[] b = group.grid().bounds();
        Vector3f then = new Vector3f();
        Vector3f now = new Vector3f();
        double most = 0;
        for (int corner = 0; corner < 8; corner++) {
            float x = (corner & 1) == 0 ? b[0] : b[3];
            float y = (corner & 2) == 0 ? b[1] : b[4];
            float z = (corner & 4) == 0 ? b[2] : b[5];
            ref.transform(x, y, z, then);
            group.rotation.transform(x, y, z, now);
            double dx = group.origin.x + now.x - origin.x - then.x;
            double dy = group.origin.y + now.y - origin.y - then.y;
            double dz = group.origin.z + now.z - origin.z - then.z;
            most = Math.max(most, dx * dx + dy * dy + dz * dz);
        }
        return Math.sqrt(most);
    }

    // -------------------------------------------------------------------------
    // Boundary faces: what the site's real neighbours see of the group
    // block, and what the group block sees of them.
    // -------------------------------------------------------------------------

    /**
     * Notifies the world blocks beside the group's outer faces, and the hosted
     * cells facing them, that the group {@code joined} or left the world.
     */
    private static void boundary(ServerLevel level, Snap snap, boolean joined) {
        // Exposed faces are gathered before any update is sent, so neighbour reactions that edit
        // the grid cannot disturb the firstLive and nextLive walk. Each face is checked again
        // before it is notified.
        BlockGrid grid = snap.group.grid();
        List<int[]> faces = new ArrayList<>();
        Direction[] directions = Direction.values();
        // The cap is checked once per cell, so the list can pass MAX_BOUNDARY by up to five faces
        // from the last cell.
        for (int cell = grid.firstLive(); cell >= 0 && faces.size() < MAX_BOUNDARY;
                cell = grid.nextLive(cell)) {
            int x = grid.x(cell), y = grid.y(cell), z = grid.z(cell);
            for (Direction d : directions) {
                // A face is exposed when the neighbouring grid cell holds no live cell.
                if (grid.liveAt(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ()) == -1) {
                    faces.add(new int[] { x, y, z, d.ordinal() });
                }
            }
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int[] face : faces) {
            // Join notifications stop once the group is removed. Leave notifications still run, so
            // neighbours still learn that the cells are gone.
            if (snap.group.isRemoved() && joined) {
                return;
            }
            int x = face[0], y = face[1], z = face[2];
            Direction d = directions[face[3]];
            // Re-reads the cell, since updates sent for earlier faces may have removed it.
            int cell = grid.liveAt(x, y, z);
            if (cell == -1) {
                continue;
            }
            // Only faces with a loaded, non-air block outside the group are
            // notified.
            BlockPos wp = snap.worldOfGrid(x, y, z);
            BlockPos wq = snap.worldOfGrid(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
            // Unloaded positions are skipped, so no chunk is loaded here. A position that maps
            // back onto one of this snap's own live cells is also skipped.
            if (!level.isLoaded(wq) || snap.cellAt(wq) != -1) {
                continue;
            }
            // Read through worldRead, so another snap's cell next to this one counts as a non-air
            // neighbour.
            BlockState outside = worldRead(level, wq, level.getBlockState(wq));
            if (outside.isAir()) {
                continue;
            }
            BlockState inside = grid.state(cell);
            Direction w = snap.dirToWorld(d);
            // World side: the neighbour sees the cell's block, or air when
            // the group leaves.
            level.neighborShapeChanged(w.getOpposite(), wq, wp,
                    joined ? snap.stateToWorld(inside) : air, Block.UPDATE_ALL, 512);
            level.neighborChanged(wq, inside.getBlock(), null);
            // Hosted side: the cell sees what now lies at its hosted
            // neighbour.
            BlockPos hp = HostedBlocks.pos(level, snap.slot, x, y, z);
            BlockPos hq = HostedBlocks.pos(level, snap.slot, x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
            // The cell is checked again because the world-side updates just sent may have changed
            // the grid.
            if (hp != null && hq != null && grid.liveAt(x, y, z) != -1) {
                level.neighborShapeChanged(d, hp, hq, level.getBlockState(hq), Block.UPDATE_ALL, 512);
                level.neighborChanged(hp, outside.getBlock(), null);
            }
        }
    }

    // =========================================================================
    // Pistons. A move whose blocks cross between the world and a snap is
    // redirected, so each block lands on the side that owns its destination
    // and its source is cleared on the side it left.
    // =========================================================================

    /**
     * One piston move, from {@link #beginMove} to {@link #endMove}.
     */
    public static final class Move {
        /**
         * Level the move runs in; move and endMove compare against it so a move on another level
         * is never redirected.
         */
        final Level level;
        final BlockPos piston;
        /**
         * The piston's own snap when the piston sits at a hosted coordinate, otherwise null. The
         * from and to keys are in this frame: hosted coordinates when there is a frame, world
         * positions otherwise.
         */
        final Snap frame;
        /// Owner of the piston's own side: the piston's snap, or the world.
        final Object frameOwner;
        /// Owner of each cell before and after the move.
        final Map<BlockPos, Object> from = new HashMap<>();
        /**
         * Destination owners, keyed by the position each block moves into. The value is the owner
         * of the block's source, so a block stays with the side it came from.
         */
        final Map<BlockPos, Object> to = new HashMap<>();
        /// Whether no cell crosses sides, so the move passes through
        /// untouched.
        boolean inert = true;
        /// Set while a redirected write runs, so it is not redirected again.
        boolean redirecting;

        /**
         * A piston with no frame works on the world's side.
         */
        Move(Level level, BlockPos piston, Snap frame) {
            this.level = level;
            this.piston = piston;
            this.frame = frame;
            this.frameOwner = frame == null ? WORLD : frame;
        }
    }

    /**
     * Who inhabits a cell for move purposes: the world, or one snap.
     */
    public static final Object WORLD = new Object();
    /// Open moves, innermost first, one stack per thread: the client and the server move apart.
    private static final ThreadLocal<ArrayDeque<Move>> MOVES = ThreadLocal.withInitial(ArrayDeque::new);
    /// Set while containerAcross looks up a container, so the lookup does not
    /// recurse.
    private static boolean crossing;

    /// The open move on a level that crosses sides, or {@code null}.
    public static Move move(Level level) {
        // Only the innermost move counts. A move open on another level, or one marked inert,
        // yields null, so writes pass through untouched.
        Move move = MOVES.get().peek();
        return move == null || move.inert || move.level != level ? null : move;
    }

    /// Whether a level is inside a move that crosses sides.
    public static boolean moving(Level level) {
        return move(level) != null;
    }

    /**
     * Inside a frame, a live cell of the piston's group belongs to the frame, and any other hosted
     * position is first mapped to the world. In world space, a non-air block belongs to the world,
     * air covered by a snapped cell belongs to that snap, and plain air belongs to the world.
     */
    private static Object ownerAt(Move move, BlockPos pos) {
        if (move.frame != null) {
            if (HostedBlocks.cell(move.frame.group, pos) != -1) {
                return move.frame;
            }
            pos = move.frame.worldOf(pos);
        }
        // A non-air world block belongs to the world.
        if (!move.level.getBlockState(pos).isAir()) {
            return WORLD;
        }
        Snap snap = at(move.level, pos);
        return snap != null ? snap : WORLD;
    }

    /**
     * Opens a move: records the owner of every pushed and destroyed cell
     * before and after it, and marks the move inert when nothing crosses
     * sides.
     */
    public static void beginMove(Level level, BlockPos piston, Direction facing, boolean extending,
            List<BlockPos> toPush, List<BlockPos> toDestroy) {
        // The move is pushed before any early return, so every beginMove leaves a stack entry for
        // the matching endMove to pop.
        Snap frame = null;
        boolean possible;
        if (HostedBlocks.isHosted(piston)) {
            BlockGroupEntity group = HostedBlocks.group(level, piston.getX(), piston.getZ());
            frame = group == null ? null : group.snap();
            possible = frame != null;
        } else {
            possible = active(level);
        }
        Move move = new Move(level, piston.immutable(), frame);
        // Keeps moves that were never closed from piling up.
        if (MOVES.get().size() > 16) {
            // Clearing the whole stack past 16 entries bounds its growth when endMove never
            // arrives, because an unmatched endMove leaves the stack as it is.
            MOVES.get().clear();
        }
        MOVES.get().push(move);
        if (!possible || level.isClientSide()) {
            return;
        }
        // Blocks travel along the facing when extending and toward the piston when retracting.
        Direction direction = extending ? facing : facing.getOpposite();
        boolean cross = false;
        for (BlockPos pos : toPush) {
            Object owner = ownerAt(move, pos);
            move.from.put(pos.immutable(), owner);
            // The destination keeps its source's owner. Suppose a world piston pushes a snapped
            // cell at P: from[P] and to[P+d] are both that snap, the move crosses sides, and the
            // write at P+d is sent to the snap's hosted coordinates.
            move.to.put(pos.relative(direction), owner);
            cross |= owner != move.frameOwner;
        }
        // Destroyed blocks only have a before side.
        for (BlockPos pos : toDestroy) {
            Object owner = ownerAt(move, pos);
            move.from.put(pos.immutable(), owner);
            cross |= owner != move.frameOwner;
        }
        // The extending head lands on the piston's own side.
        if (extending) {
            // Put after the pushed blocks, so it overrides any pushed block's owner recorded at
            // the head position.
            move.to.put(piston.relative(facing), move.frameOwner);
        }
        // A move is inert when every block shares the piston's owner, so normal piston behaviour
        // stays untouched.
        move.inert = !cross;
    }

    /**
     * Closes a move: clears the source of every cell whose owner changed.
     */
    public static void endMove(Level level, BlockPos piston) {
        // Closes the move only when the top of the stack matches this level and piston; a
        // mismatched call leaves the stack as it is.
        Move move = MOVES.get().peek();
        if (move == null || move.level != level || !move.piston.equals(piston)) {
            return;
        }
        MOVES.get().pop();
        if (move.inert) {
            return;
        }
        // While set, redirectSet passes writes straight through, so these clears go exactly where
        // convert sends them.
        move.redirecting = true;
        try {
            for (Map.Entry<BlockPos, Object> entry : move.from.entrySet()) {
                Object now = move.to.get(entry.getKey());
                // Skipped when no block moved into this position, or when the block that did has
                // the same owner as the one that left, because the vanilla write has already
                // handled that side.
                if (now == null || now == entry.getValue()) {
                    continue;
                }
                BlockPos at = convert(move, entry.getKey(), entry.getValue());
                if (at != null) {
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), 67);
                }
            }
        } finally {
            move.redirecting = false;
        }
    }

    // Converts a coordinate, state or direction in the piston's frame to the
    // given side, going through world space.
    private static BlockPos convert(Move move, BlockPos pos, Object side) {
        // Frame coordinates become world positions, then the target side's hosted coordinates.
        // hostedOf may return null, and callers check for it.
        BlockPos world = move.frame == null ? pos : move.frame.worldOf(pos);
        return side == WORLD ? world : ((Snap) side).hostedOf(world);
    }

    /**
     * Works like the position version: into world orientation through the frame's toWorld, then
     * into the target snap's grid through its toGrid.
     */
    private static BlockState convert(Move move, BlockState state, Object side) {
        BlockState world = move.frame == null ? state : move.frame.stateToWorld(state);
        return side == WORLD ? world : ((Snap) side).stateToGrid(world);
    }

    private static Direction convert(Move move, Direction direction, Object side) {
        Direction world = move.frame == null ? direction : move.frame.dirToWorld(direction);
        return side == WORLD ? world : ((Snap) side).dirToGrid(world);
    }

    /**
     * The owner a write at {@code pos} belongs to when it is not the piston's
     * own side, or {@code null}. Clears look at the source owner first,
     * other writes at the destination owner first.
     */
    private static Object otherSide(Move move, BlockPos pos, boolean clearing) {
        // A clear at a position some block left goes to that block's old owner, so the block
        // disappears from where it really was. Any other write goes first to the owner of the
        // block arriving there.
        Object side = clearing ? move.from.get(pos) : null;
        if (side == null) {
            side = move.to.get(pos);
        }
        if (side == null && !clearing) {
            side = move.from.get(pos);
        }
        // Null means the piston's own side, so the write runs unchanged.
        return side == null || side == move.frameOwner ? null : side;
    }

    /**
     * Redirects a block write during a move to the side owning its position.
     * Returns whether the write was redirected, with the result of the
     * redirected write in {@code out[0]}.
     */
    public static boolean redirectSet(Level level, BlockPos pos, BlockState state, int flags, int recursion,
            boolean[] out) {
        // Returns true even when the converted position is null. In that case the write is dropped
        // and out[0] is false.
        Move move = move(level);
        if (move == null || move.redirecting) {
            return false;
        }
        // An air write is treated as clearing a source.
        Object side = otherSide(move, pos, state.isAir());
        if (side == null) {
            return false;
        }
        BlockPos at = convert(move, pos, side);
        move.redirecting = true;
        try {
            out[0] = at != null && level.setBlock(at, convert(move, state, side), flags, recursion);
        } finally {
            move.redirecting = false;
        }
        return true;
    }

    /**
     * Re-creates a moving piston block entity on the side owning its
     * position. Returns whether the original placement should be skipped.
     */
    public static boolean redirectBlockEntity(Level level, BlockEntity be) {
        // Only moving-piston block entities are redirected; all others are placed normally.
        if (!(be instanceof PistonMovingBlockEntity piston)) {
            return false;
        }
        Move move = move(level);
        if (move == null || move.redirecting) {
            return false;
        }
        Object side = otherSide(move, be.getBlockPos(), false);
        if (side == null) {
            return false;
        }
        BlockPos at = convert(move, be.getBlockPos(), side);
        // With no target position the placement is still skipped, so nothing lands on the wrong
        // side.
        if (at == null) {
            return true;
        }
        move.redirecting = true;
        try {
            BlockState here = level.getBlockState(at);
            // If the redirected block write did not leave a moving piston at the target, no block
            // entity is created anywhere.
            if (!here.is(Blocks.MOVING_PISTON)) {
                return true;
            }
            // The moved state and direction are re-mapped into the owning
            // side's frame.
            level.setBlockEntity(MovingPistonBlock.newMovingBlockEntity(at, here,
                    convert(move, piston.getMovedState(), side),
                    convert(move, piston.getDirection(), side),
                    piston.isExtending(), piston.isSourcePiston()));
            return true;
        } finally {
            move.redirecting = false;
        }
    }

    /**
     * The world position an empty hosted coordinate of a snapped group maps
     * to, when a write there should go through to it: a non-air world block,
     * or another snap's cell. {@code null} otherwise.
     */
    public static BlockPos worldWrite(Level level, BlockPos hosted) {
        // Returns null during a crossing piston move, since redirectSet handles those writes.
        if (total == 0 || level.isClientSide() || moving(level)) {
            return null;
        }
        BlockGroupEntity group = HostedBlocks.group(level, hosted.getX(), hosted.getZ());
        Snap snap = group == null ? null : group.snap();
        // A hosted coordinate holding a live cell stays inside the group.
        if (snap == null || HostedBlocks.cell(group, hosted) != -1) {
            return null;
        }
        // besideOf returns null when the target is one of this snap's own cells.
        BlockPos world = snap.besideOf(hosted);
        if (world == null || !level.isLoaded(world)) {
            return null;
        }
        // Air with no snap over it stays hosted.
        return level.getBlockState(world).isAir() && at(level, world) == null ? null : world;
    }

    /**
     * Carries out a block write through the bridge: a piston redirect, or a
     * hosted write forwarded to the world or another snap. Returns the write's
     * result, or {@code null} when the write should proceed unchanged.
     */
    public static Boolean writeThrough(Level level, BlockPos pos, BlockState state, int flags, int recursion) {
        // A piston redirect is tried before hosted forwarding, so writes inside a crossing move
        // never reach the forwarding path.
        if (total == 0 || level.isClientSide()) {
            return null;
        }
        boolean[] out = new boolean[1];
        if (redirectSet(level, pos, state, flags, recursion, out)) {
            return out[0];
        }
        if (!HostedBlocks.isHosted(pos)) {
            return null;
        }
        BlockPos world = worldWrite(level, pos);
        if (world == null) {
            return null;
        }
        // Cannot be null here, because worldWrite returned a position only after finding this
        // group and its snap.
        Snap snap = HostedBlocks.group(level, pos.getX(), pos.getZ()).snap();
        // World air there means another snap's cell: write to its hosted
        // coordinate instead.
        if (level.getBlockState(world).isAir()) {
            Snap other = at(level, world);
            BlockPos hosted = other == null ? null : other.hostedOf(world);
            // The state goes from this group's grid to the world, then into the other snap's grid.
            // With this snap at CLOCKWISE_90 and the other at NONE, the state is turned a quarter
            // clockwise once.
            return hosted != null
                    && level.setBlock(hosted, other.stateToGrid(snap.stateToWorld(state)), flags, recursion);
        }
        return level.setBlock(world, snap.stateToWorld(state), flags, recursion);
    }

    // =========================================================================
    // Containers across. Hoppers find containers on the other side of the
    // boundary between a group's hosted blocks and the world.
    // =========================================================================

    /**
     * The position across the boundary from {@code pos}: for an empty hosted
     * coordinate, the world block or another group's cell it maps to; for a
     * world position, the hosted coordinate of a group cell there.
     */
    public static BlockPos across(Level level, BlockPos pos) {
        if (HostedBlocks.isHosted(pos)) {
            BlockGroupEntity group = HostedBlocks.group(level, pos.getX(), pos.getZ());
            if (group == null || HostedBlocks.cell(group, pos) != -1) {
                return null;
            }
            // Uses the group's live placement through HostedBlocks.toWorld, not a snap pose, so
            // this works whether or not the group is snapped.
            Vector3d at = HostedBlocks.toWorld(group,
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new Vector3d());
            BlockPos world = BlockPos.containing(at.x, at.y, at.z);
            // A world block there answers first.
            if (level.isLoaded(world) && !level.getBlockState(world).isAir()) {
                return world;
            }
            // Otherwise another group's cell, if any.
            BlockPos other = groupBlockAt(level, at.x, at.y, at.z, group);
            // Falls back to the world position even when it is air; containerAcross may look
            // across again from there.
            return other != null ? other : world;
        }
        // For a world position, only a group cell at the block centre counts; otherwise the result
        // is null.
        return groupBlockAt(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, null);
    }

    /**
     * The hosted coordinate of the live cell holding a world-space point,
     * across every group except {@code not}.
     */
    private static BlockPos groupBlockAt(Level level, double x, double y, double z, BlockGroupEntity not) {
        // A cheap test skips the search when the level has no solids at all.
        if (!ZarithSolids.any(level)) {
            return null;
        }
        for (ZarithSolid solid
                : ZarithSolids.near(level, new AABB(
                        x - 0.5, y - 0.5, z - 0.5, x + 0.5, y + 0.5, z + 0.5))) {
            // Skips the excluded group, so a hosted position never finds its own group, and skips
            // removed groups.
            if (!(solid instanceof BlockGroupEntity group) || group == not || group.isRemoved()) {
                continue;
            }
            int cell = group.cellAt(x, y, z);
            if (cell == -1) {
                continue;
            }
            BlockGrid grid = group.grid();
            // The first group with a live cell at the point and a valid hosted coordinate wins.
            BlockPos hosted = HostedBlocks.pos(level, group.blockEntities().slot(),
                    grid.x(cell), grid.y(cell), grid.z(cell));
            if (hosted != null) {
                return hosted;
            }
        }
        return null;
    }

    /**
     * The container across the boundary from {@code pos}, or {@code null}.
     */
    public static Container containerAcross(Level level, BlockPos pos, BlockState state) {
        // Only hosted positions and world air are crossed; a solid world position keeps the normal
        // container lookup.
        if (crossing || level.isClientSide()
                || !(HostedBlocks.isHosted(pos) || state.isAir())) {
            return null;
        }
        BlockPos other = across(level, pos);
        if (other == null) {
            return null;
        }
        // World air across the boundary: look across once more.
        if (!HostedBlocks.isHosted(other) && level.getBlockState(other).isAir()) {
            BlockPos further = across(level, other);
            if (further != null) {
                other = further;
            }
        }
        // The lookup re-enters this method; crossing stops the recursion.
        crossing = true;
        try {
            return HopperBlockEntity.getContainerAt(level, other);
        } finally {
            // Reset in finally, so an exception from the lookup cannot leave cross-boundary
            // lookups turned off.
            crossing = false;
        }
    }

    // =========================================================================
    // Entities. Queries over a hosted area are mapped to the group's place in
    // the world.
    // =========================================================================

    /**
     * A hosted area mapped into world space, or {@code null} when the area
     * is not hosted or has no group.
     */
    public static AABB entityArea(Level level, AABB area) {
        // The centre x decides whether the area is hosted, so an area straddling a hosted boundary
        // is judged by its middle.
        double x = (area.minX + area.maxX) * 0.5;
        if (!HostedBlocks.isHosted((int) Math.floor(x))) {
            return null;
        }
        // The group is found from the area's centre in x and z, and the whole box is mapped with
        // that group's placement.
        var group = HostedBlocks.group(level, x, (area.minZ + area.maxZ) * 0.5);
        return group == null ? null : HostedBlocks.toWorld(group, area);
    }

    /**
     * A filter keeping entities that are not groups, lie inside the hosted
     * area as seen by its group, and pass {@code predicate}.
     */
    public static <T> Predicate<T> entityTest(Level level, AABB area, Predicate<T> predicate) {
        // The group is looked up once, when the filter is built, not for each entity. Group
        // entities are rejected, and the caller's predicate runs only after the cheaper tests
        // pass.
        var group = HostedBlocks.group(level, (area.minX + area.maxX) * 0.5, (area.minZ + area.maxZ) * 0.5);
        return entity -> entity instanceof Entity e
                && !(e instanceof BlockGroupEntity)
                && HostedBlocks.inside(group, area, e)
                && predicate.test(entity);
    }

    /**
     * The snap of the group owning a hosted coordinate, if any.
     */
    public static Snap snapOf(Level level, BlockPos hosted) {
        // Goes only by the coordinate's x and z, so the y value does not affect which group is
        // found.
        BlockGroupEntity group = HostedBlocks.group(level, hosted.getX(), hosted.getZ());
        return group == null ? null : group.snap();
    }

    /**
     * The loaded world position an empty hosted coordinate of a snapped group
     * maps to; {@code null} for an unsnapped group, an occupied cell, a
     * position inside the group, or an unloaded chunk.
     */
    public static BlockPos worldBeside(Level level, BlockPos hosted) {
        // Works like worldWrite but also returns world air, and it runs even during a piston move.
        if (total == 0 || level.isClientSide()) {
            return null;
        }
        BlockGroupEntity group = HostedBlocks.group(level, hosted.getX(), hosted.getZ());
        Snap snap = group == null ? null : group.snap();
        // A hosted coordinate holding a live cell has no world block beside it.
        if (snap == null || HostedBlocks.cell(group, hosted) != -1) {
            return null;
        }
        BlockPos world = snap.besideOf(hosted);
        return world != null && level.isLoaded(world) ? world : null;
    }
}
