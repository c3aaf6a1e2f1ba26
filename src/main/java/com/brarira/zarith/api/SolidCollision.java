/*
 * Adds collision against ZarithSolid objects to entity movement. collide resolves a move axis by
 * axis, vertical first and then the larger horizontal axis, sweeping each axis against block
 * shapes and then every nearby solid, and may turn a sideways stop against a solid into a climb.
 * afterCollide runs on the game's own result, closes the mover's tick and corrects that result: it
 * undoes lifts onto steep faces, slides stopped falls, steps walkers down onto solids, falls back
 * when a move would push deeper into a solid, and reports hard landings. beginMove and endMove
 * bracket a tick through a per-thread counter.
 */
package com.brarira.zarith.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The collision pass every Zarith solid funnels through. */
public final class SolidCollision {

    private SolidCollision() {
    }

    /** Steepest slope still climbable by stepping or walking — 50 degrees. */
    public static final double WALKABLE = Math.cos(Math.toRadians(50));

    /** Reach for "is anything underneath" checks. */
    private static final double SUPPORT_REACH = 0.001;

    /**
     * Whether {@code entity} collides with Zarith solids at all.
     *
     * <p>A null entity collides. Zarith's own solids, spectators and
     * {@code noPhysics} entities do not. On the server, players are left out.
     */
    public static boolean collides(Entity entity, Level level) {
        if (entity == null) return true;
        if (entity instanceof ZarithSolid) return false;
        if (entity.isSpectator() || entity.noPhysics) return false;
        // A player on the server gives false, while the same player on the client gives true; a
        // non-player entity gives true on both sides.
        return level.isClientSide() || !(entity instanceof Player);
    }

    /** The solids worth testing against {@code area}, with what must be ignored removed. */
    private static List<ZarithSolid> near(Entity entity, Level level, AABB area) {
        // A non-colliding entity gets an empty list, so every caller treats it as having no solids
        // nearby.
        if (!collides(entity, level)) return List.of();

        List<ZarithSolid> out = ZarithSolids.near(level, area);
        // Drops solids that are not solid and those that ignore this entity, while a null entity
        // keeps every solid one; removeIf mutates the returned list in place, so it has to be
        // modifiable.
        out.removeIf(solid -> !solid.isSolid() || (entity != null && solid.ignores(entity)));
        return out;
    }

    // Counts collide() calls within one mover's tick; only the first call may
    // climb. -1 outside a mover's tick, where every call may climb.
    private static final ThreadLocal<int[]> MOVE_CALLS = ThreadLocal.withInitial(() -> new int[]{-1});

    /** Opens a tick for one mover. */
    public static void beginMove() {
        // Resets the counter to 0, so the next collide call on this thread raises it to 1 and is
        // the only call in this tick that may climb.
        MOVE_CALLS.get()[0] = 0;
    }

    /** Closes the mover's tick. */
    public static void endMove() {
        // After -1 is restored, every collide call on this thread may climb until the next
        // beginMove.
        MOVE_CALLS.get()[0] = -1;
    }

    /**
     * The collision pass — vanilla's shapes, plus nearby solids. Solids sweep
     * on every axis; climbing is granted only to a mover's first pass of its
     * tick.
     *
     * @return the resolved motion, or {@code null} when no solid is in reach
     */
    public static Vec3 collide(
            Entity entity, Vec3 movement, AABB worldBounds, Level level,
            List<VoxelShape> blockShapes
    ) {
        int[] calls = MOVE_CALLS.get();
        // The counting happens before any early return, so even a zero move uses up the tick's one
        // climb. Trace: at -1, climb is true and nothing is incremented; after beginMove the first
        // call raises 0 to 1 with climb true, and the second raises it to 2 with climb false.
        boolean climb = calls[0] < 0 || ++calls[0] == 1;

        if (movement.lengthSqr() == 0.0) return null;

        AABB path = worldBounds.expandTowards(movement);
        // The swept box spans the start and end of the move, and inflating it by Shapes.EPSILON
        // also catches solids that only touch its faces.
        List<ZarithSolid> solids = near(entity, level, path.inflate(Shapes.EPSILON));
        // Without solids there is nothing to add to the game's own pass, so the method signals
        // that with null instead of resolving blocks itself.
        if (solids.isEmpty()) return null;

        // Copies the caller's shapes instead of appending to them, so the list passed in stays
        // unchanged.
        List<VoxelShape> all = new ArrayList<>(blockShapes);

        WorldBorder border = level.getWorldBorder();
        if (entity != null && border.isInsideCloseToBorder(entity, path)) {
            all.add(border.getCollisionShape());
        }
        // Block collisions along the whole path join the shapes, so each axis sweep tests blocks
        // and solids together.
        for (VoxelShape shape : level.getBlockCollisions(entity, path)) all.add(shape);

        return resolve(movement, worldBounds, all, solids, climb);
    }

    private static Vec3 resolve(
            Vec3 movement, AABB bounds, List<VoxelShape> blocks, List<ZarithSolid> solids, boolean climb
    ) {
        // Axes run in order Y, the dominant horizontal axis, then the other; each sweep starts
        // from bounds already moved by the earlier axes.
        double x = movement.x;
        double y = movement.y;
        double z = movement.z;

        if (y != 0.0) {
            y = along(Direction.Axis.Y, bounds, blocks, solids, y);
            if (y != 0.0) bounds = bounds.move(0.0, y, 0.0);
        }

        // Like vanilla, the horizontal axis carrying most of the motion is swept first.
        double[] side = new double[2]; // resolved offset, climb rise
        // Z goes first only when its magnitude is strictly larger; a tie such as x = 0.3 and z =
        // -0.3 keeps X first.
        boolean zFirst = Math.abs(x) < Math.abs(z);

        if (zFirst && z != 0.0) {
            sideways(Direction.Axis.Z, bounds, blocks, solids, z, climb, side);
            z = side[0];
            y += side[1];
            // side[1] is the height gained by a climb; it goes into y and into bounds, so the next
            // axis sweeps from the raised position.
            bounds = bounds.move(0.0, side[1], z);
        }
        if (x != 0.0) {
            sideways(Direction.Axis.X, bounds, blocks, solids, x, climb, side);
            x = side[0];
            y += side[1];
            bounds = bounds.move(x, side[1], 0.0);
        }
        // bounds is not moved after the last axis, since no sweep follows it.
        if (!zFirst && z != 0.0) {
            sideways(Direction.Axis.Z, bounds, blocks, solids, z, climb, side);
            z = side[0];
            y += side[1];
        }

        // y can exceed the requested value after a climb; a requested y of 0 with a climb of 0.3
        // returns y 0.3.
        return new Vec3(x, y, z);
    }

    // Greatest rise per unit of horizontal run that still counts as walkable.
    private static final double CLIMB = Math.tan(Math.acos(WALKABLE));

    /**
     * Sweeps one horizontal axis, then — when climbing is allowed — tries to
     * turn a stop against a solid into a climb: up, across the rest, and back
     * down.
     */
    private static void sideways(
            Direction.Axis axis, AABB bounds, List<VoxelShape> blocks, List<ZarithSolid> solids,
            double move, boolean climb, double[] out
    ) {
        double moved = along(axis, bounds, blocks, solids, move);
        out[0] = moved;
        out[1] = 0.0;
        // out starts as the plain sweep with no rise, so every early return below reports no
        // climb; a climb is tried only when allowed, the move was cut short and solids exist.
        if (!climb || moved == move || solids.isEmpty()) return;

        // A block, not a solid, is what stopped the move: nothing to climb.
        if (!blocks.isEmpty() && Shapes.collide(axis, bounds, blocks, move) == moved) return;

        double rest = move - moved;
        // rest is the blocked remainder, and raised starts at the stop point; a move of 0.5
        // stopped at 0.2 leaves rest 0.3.
        AABB raised = offset(bounds, axis, moved);

        // Up: as far as the slope limit allows for the remaining run.
        double up = along(Direction.Axis.Y, raised, blocks, solids, Math.abs(rest) * CLIMB + 1.0E-4);
        // The upward budget is rest times CLIMB plus 1.0E-4; with rest 0.3 and CLIMB about 1.19
        // that comes to about 0.358, and having no room upward means no climb.
        if (up <= 0.0) return;
        raised = raised.move(0.0, up, 0.0);

        // Forward: the rest of the push.
        double further = along(axis, raised, blocks, solids, rest);
        // A negligible forward gain means the raise did not clear the obstacle, so the plain
        // result stands.
        if (Math.abs(further) < 1.0E-7) return;
        raised = offset(raised, axis, further);

        // Down: back to whatever is underneath now.
        double down = along(Direction.Axis.Y, raised, blocks, solids, -up);
        double rise = up + down;
        // down lies between -up and 0, so rise is the net height gained; the climb is rejected if
        // rise is steeper than allowed over the distance actually covered, for example above about
        // 0.358 for further = 0.3.
        if (rise > Math.abs(further) * CLIMB + 1.0E-4) return;

        out[0] = moved + further;
        // On success, the axis offset is the blocked part plus the part covered after climbing,
        // and the net rise goes back to resolve.
        out[1] = rise;
    }

    private static AABB offset(AABB bounds, Direction.Axis axis, double by) {
        // Shifts only along X or Z; for Y the box comes back unmoved.
        return bounds.move(
                axis == Direction.Axis.X ? by : 0.0,
                0.0,
                axis == Direction.Axis.Z ? by : 0.0
        );
    }

    /**
     * How far {@code bounds} can advance along {@code axis} before hitting a
     * block or a solid.
     */
    private static double along(
            Direction.Axis axis, AABB bounds, List<VoxelShape> blocks, List<ZarithSolid> solids, double move
    ) {
        if (!blocks.isEmpty()) {
            // Blocks clip first, and then each solid clips the distance left over; for example,
            // 0.5 cut to 0.4 by blocks and to 0.25 by a solid gives 0.25.
            move = Shapes.collide(axis, bounds, blocks, move);
        }
        for (ZarithSolid solid : solids) {
            // Once the move is stopped entirely, the remaining solids are skipped.
            if (move == 0.0) break;
            move = solid.sweep(bounds, axis, move);
        }
        return move;
    }

    /**
     * Vanilla's own collision for {@code bounds}, without any solids.
     */
    private static Vec3 plainMove(Entity entity, Vec3 movement, AABB bounds) {
        // Only the entity collisions along the swept path are passed in; the solids are not
        // consulted.
        return Entity.collideBoundingBox(
                entity, movement, bounds, entity.level(),
                entity.level().getEntityCollisions(entity, bounds.expandTowards(movement))
        );
    }

    /**
     * What, if anything, the mover's feet rest on, with the normal of its top
     * face.
     *
     * <p>Blocks are checked first and count as flat ground. Among the solids
     * the one with the flattest surface wins.
     */
    record Support(boolean walkable, double nx, double ny, double nz) {
    }

    /**
     * Shared answer for standing on blocks: walkable, with a normal pointing straight up.
     */
    private static final Support GROUND = new Support(true, 0.0, 1.0, 0.0);

    static Support support(Entity entity, AABB bounds) {
        Level level = entity.level();
        AABB below = bounds.expandTowards(0.0, -SUPPORT_REACH, 0.0);

        if (Shapes.collide(Direction.Axis.Y, bounds, level.getBlockCollisions(entity, below), -SUPPORT_REACH)
                > -SUPPORT_REACH) {
            // Block ground wins outright: if blocks stop the 0.001 drop short, the shape of the
            // surface is not examined.
            return GROUND;
        }

        Support best = null;
        for (ZarithSolid solid : near(entity, level, below)) {
            // A solid counts only if it stops the tiny drop short of its full length.
            if (solid.sweep(bounds, Direction.Axis.Y, -SUPPORT_REACH) <= -SUPPORT_REACH) continue;

            double ny = solid.sweepNormalY();
            if (best == null || ny > best.ny) {
                best = new Support(
                        ny >= WALKABLE,
                        solid.sweepNormalX(), ny, solid.sweepNormalZ()
                );
            }
        }
        // The largest normal Y wins, so a flat top with ny 1 beats a steep face with ny 0.5; the
        // result is null when nothing lies underneath.
        return best;
    }

    /**
     * The falling speed per tick above which landing on a solid is reported.
     */
    private static final double LANDING_SPEED = 0.2;

    /**
     * Vanilla produced {@code result} for {@code entity} moving
     * {@code movement} — correct it against every solid in reach.
     *
     * @return the corrected motion, or {@code null} to keep vanilla's result
     */
    public static Vec3 afterCollide(Entity entity, Vec3 movement, Vec3 result) {
        // The tick's counter closes first, so any later collide call on this thread may climb
        // again.
        endMove();

        Level level = entity.level();
        AABB start = entity.getBoundingBox();

        // Nothing to correct when no solid is within the move plus step height.
        double step = Math.max(entity.maxUpStep(), 0.0F);
        // The search grows by the step height plus 0.1 so that solids reachable by a lift or
        // step-down are included; with none, the game's result stands.
        if (near(entity, level, start.expandTowards(movement).inflate(step + 0.1)).isEmpty()) {
            return null;
        }

        Vec3 out = result;

        // A rise beyond both the requested y and zero, by more than EPSILON, counts as the game
        // lifting the entity, as in a step up.
        if (out.y > Math.max(movement.y, 0.0) + Shapes.EPSILON) {
            // Vanilla lifted the entity. If it ends on a steep surface, drop
            // the lift and use vanilla's plain collision instead.
            Support under = support(entity, start.move(out));
            if (under != null && !under.walkable()) {
                // A null support, meaning nothing underneath, keeps the lift; only a steep solid
                // underneath undoes it.
                out = plainMove(entity, movement, start);
            }
        }

        if (movement.y < 0.0 && out.y > movement.y + Shapes.EPSILON) {
            // A fall was stopped on a steep surface: slide down its face instead.
            Support under = support(entity, start.move(out));
            if (under != null && !under.walkable()) {
                // out.y - movement.y is the stopped part of the fall: asked -0.5, got -0.1,
                // stopped 0.4. A null slide, from a face with no horizontal direction, keeps out.
                Vec3 slid = slide(entity, movement, start, under, out.y - movement.y);
                if (slid != null) out = slid;
            }
        }

        // Runs on whatever the earlier corrections left, so a move whose lift was dropped can
        // still step down.
        Vec3 down = stepDown(entity, movement, out, start, step);
        if (down != null) {
            out = down;
        }

        if (deepens(entity, level, start, start.move(out))) {
            // The move pushes further into a solid: fall back to vanilla, and
            // if that still deepens, don't move at all.
            out = plainMove(entity, movement, start);
            // This check comes after all other corrections so none of them can leave the entity
            // deeper in a solid; Vec3.ZERO is the last resort.
            if (deepens(entity, level, start, start.move(out))) out = Vec3.ZERO;
        }

        // A fast fall that was stopped: tell the solid landed on.
        if (movement.y < -LANDING_SPEED && out.y > movement.y + Shapes.EPSILON) {
            // The falling speed per tick times 20 becomes the fall distance; -0.5 per tick gives
            // 10.0.
            landOn(entity, start.move(out), (float) -movement.y * 20.0f);
        }

        // Compares by reference: null only when no branch replaced out, and any replacement is
        // returned even if equal in value.
        return out == result ? null : out;
    }

    /** Tells the solid under the feet that the entity landed on it. */
    private static void landOn(Entity entity, AABB landed, float fallDistance) {
        boolean local = entity instanceof Player player && player.isLocalPlayer();
        // On the client only the local player reports, and on the server every entity except
        // players, so each entity's landing is reported from one side only.
        if (entity.level().isClientSide() ? !local : entity instanceof Player) return;

        AABB below = landed.expandTowards(0.0, -SUPPORT_REACH, 0.0);
        // Only the first solid in list order that stops the tiny drop receives the landing.
        for (ZarithSolid solid : near(entity, entity.level(), below)) {
            if (solid.sweep(landed, Direction.Axis.Y, -SUPPORT_REACH) > -SUPPORT_REACH) {
                solid.landed(entity, fallDistance);
                return;
            }
        }
    }

    /**
     * Turns a downward move stopped on a slope into motion along the face,
     * followed by the intended fall.
     *
     * @return the corrected motion, or {@code null} when the slope has no
     * horizontal direction
     */
    private static Vec3 slide(Entity entity, Vec3 movement, AABB start, Support slope, double stopped) {
        double flat = Math.sqrt(slope.nx() * slope.nx() + slope.nz() * slope.nz());
        // flat is the length of the normal's horizontal part; a normal pointing straight up leaves
        // no direction to slide in.
        if (flat < 1.0E-6) return null;

        // Push away from the face in proportion to the fall that was stopped.
        double away = stopped * slope.ny() / flat + 1.0E-6;
        // Adds a push along the face's horizontal normal to the requested horizontal motion:
        // stopped 0.4, ny 0.5 and flat about 0.866 give away of about 0.231.
        Vec3 sideways = new Vec3(
                movement.x + slope.nx() / flat * away,
                0.0,
                movement.z + slope.nz() / flat * away
        );

        Vec3 first = plainMove(entity, sideways, start);
        // The push is resolved first and then the original fall from where it ended, both with the
        // game's collision alone; their sum is returned.
        Vec3 then = plainMove(entity, new Vec3(0.0, movement.y, 0.0), start.move(first));
        return first.add(then);
    }

    /**
     * Carries a grounded walker that moved off an edge down onto a walkable
     * solid within step height.
     *
     * @return the corrected motion, or {@code null} to leave the result standing
     */
    private static Vec3 stepDown(Entity entity, Vec3 movement, Vec3 result, AABB start, double step) {
        // Applies only to a grounded walker not moving up whose vertical result equals the
        // request, meaning nothing stopped or lifted it.
        if (step <= 0.0 || !entity.onGround() || movement.y > 0.0 || result.y != movement.y) return null;
        if (result.x == 0.0 && result.z == 0.0) return null;
        if (entity.isInWater() || entity.isInLava()) return null;
        if (entity instanceof Player player && player.getAbilities().flying) return null;

        Level level = entity.level();
        AABB after = start.move(result);
        // drop starts at the full step and is raised to the highest surface found, while ny starts
        // flat.
        double drop = -step;
        double ny = 1.0;

        for (ZarithSolid solid : near(entity, level, after.expandTowards(0.0, -step, 0.0))) {
            double d = solid.sweep(after, Direction.Axis.Y, drop);
            // A shorter drop means a higher surface, which replaces the current one: with step
            // 0.6, a solid stopping at -0.25 sets drop to -0.25.
            if (d > drop) {
                drop = d;
                ny = solid.sweepNormalY();
            }
        }
        // No solid within step height, or its surface is too steep.
        if (drop <= -step || ny < WALKABLE) return null;
        // A block stops the drop first: leave it to vanilla.
        if (Shapes.collide(Direction.Axis.Y, after, level.getBlockCollisions(entity, after.expandTowards(0.0, drop, 0.0)), drop)
                > drop) {
            return null;
        }

        // The horizontal result stays the same, and only the drop is added to the vertical part.
        return new Vec3(result.x, result.y + drop, result.z);
    }

    /**
     * A collision pass against the block world alone, without solids and
     * without climbing.
     */
    public static Vec3 againstBlocks(Entity entity, Vec3 move) {
        // A zero move comes back unchanged, as does a move with no block shapes along its path.
        if (move.lengthSqr() == 0.0) return move;

        AABB bounds = entity.getBoundingBox();
        List<VoxelShape> blocks = new ArrayList<>();
        for (VoxelShape shape : entity.level().getBlockCollisions(entity, bounds.expandTowards(move))) {
            blocks.add(shape);
        }
        // No solids and climb false make resolve a plain axis-order sweep against blocks.
        return blocks.isEmpty() ? move : resolve(move, bounds, blocks, List.of(), false);
    }

    /**
     * Tells whether every block collision at {@code to} already overlapped
     * {@code from}, so the move enters no new block.
     */
    public static boolean clearOfBlocks(Entity entity, AABB from, AABB to) {
        // Both boxes shrink by EPSILON so that touching faces do not count as overlap.
        VoxelShape was = Shapes.create(from.deflate(Shapes.EPSILON));
        for (VoxelShape shape : entity.level().getBlockCollisions(entity, to.deflate(Shapes.EPSILON))) {
            // A target shape sharing no volume with the starting box is newly entered, so the
            // first one found decides; with no shapes the answer is true.
            if (!Shapes.joinIsNotEmpty(shape, was, BooleanOp.AND)) return false;
        }
        return true;
    }

    /** Tells whether moving from {@code from} to {@code to} pushes deeper into any solid. */
    private static boolean deepens(Entity entity, Level level, AABB from, AABB to) {
        // The search covers the box spanning both positions, and one solid reporting a deeper
        // overlap is enough.
        for (ZarithSolid solid : near(entity, level, from.minmax(to))) {
            if (solid.deepens(from, to)) return true;
        }
        return false;
    }

    /** Tells whether any solid the entity collides with touches the area. */
    public static boolean touches(Entity entity, Level level, AABB area) {
        // Uses the same filtered list as collision, so non-colliding entities, ignored solids and
        // non-solid ones never count.
        for (ZarithSolid solid : near(entity, level, area)) {
            if (solid.touches(area)) return true;
        }
        return false;
    }

    /**
     * Tells whether a solid stands against or beneath the entity: within its
     * bounds grown by 0.3, or up to 0.8 below.
     */
    public static boolean nearSolid(Entity entity) {
        AABB area = entity.getBoundingBox().inflate(0.3).expandTowards(0.0, -0.8, 0.0);
        // Skips collides and ignores and keeps only the isSolid check, so it also holds for
        // spectators and server-side players.
        for (ZarithSolid solid : ZarithSolids.near(entity.level(), area)) {
            if (solid.isSolid() && solid.touches(area)) return true;
        }
        return false;
    }

    /**
     * Tells whether the player stands on a solid that does not ignore them.
     */
    public static boolean standingOnSolid(Player player) {
        AABB feet = player.getBoundingBox();
        // The probe is a slab across the feet, from 0.2 below the box bottom to 0.05 above it,
        // with the box's horizontal extent.
        AABB probe = new AABB(feet.minX, feet.minY - 0.2, feet.minZ,
                feet.maxX, feet.minY + 0.05, feet.maxZ);
        for (ZarithSolid solid : ZarithSolids.near(player.level(), probe)) {
            // Applies ignores directly instead of going through near, so the server-side player
            // exclusion in collides does not apply here.
            if (solid.isSolid() && !solid.ignores(player) && solid.touches(probe)) return true;
        }
        return false;
    }
}
