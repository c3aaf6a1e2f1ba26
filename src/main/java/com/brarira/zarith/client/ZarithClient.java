/*
 * Handles client-side aiming and interaction with block groups each frame and tick. pick casts the
 * camera ray into each nearby group's local frame and finds the nearest live cell or fire that is
 * nearer than the vanilla hit. It stores that aim in the shared static target and rewrites the
 * crosshair hit to the group entity. startAttack and startUseItem act on that aim or on the group
 * the local player holds. Mining progress builds up across ticks in static fields keyed by group
 * id and cell id, and finish sends the break, plays effects and predicts the removal locally.
 * tickStart clears all of this while no level is loaded, and tickEnd runs the mining step.
 */
package com.brarira.zarith.client;

import com.brarira.zarith.api.SolidMotion;
import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.physics.ArrowPins;
import com.brarira.zarith.physics.BlockTools;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client-side interaction with block groups: aiming at their cells, mining them, putting out fires,
 * using items on cells, and throwing or dropping the held group.
 */
public final class ZarithClient {

    /** The aimed cell of a block group (or a fire when {@code cellId < 0}), with the world hit point. */
    public record Target(BlockGroupEntity group, int cellId, Vec3 hit, long fire) { }

    /**
     * Aim from the latest pick call, or null when no group cell or fire beat the vanilla hit; pick
     * clears it first, and putOutFire and finish clear it so a used aim is not acted on again.
     */
    private static Target target;

    public static void init() {
        // The supplier reads the current level on every call, so it yields null while no level is
        // loaded and the new level after a switch.
        ZarithNetwork.clientLevel = () -> Minecraft.getInstance().level;
    }

    public static Target target() {
        return target;
    }

    /** Turns an entity hit on the aimed group into a block hit at the aimed point. */
    public static HitResult asBlockHit(final HitResult hit) {
        final Target current = target;
        // Only a vanilla entity hit on the aimed group itself is converted, and not in drag mode.
        // The block hit always uses face UP, the world block containing the aimed point, and false
        // for the inside flag.
        if (current != null && !ZarithNetwork.clientDragMode
                && hit instanceof EntityHitResult entity && entity.getEntity() == current.group()) {
            return new BlockHitResult(current.hit(), Direction.UP,
                    BlockPos.containing(current.hit()), false);
        }
        return hit;
    }

    /** Crack stage (0-9) of the cell being mined, or -1 if the cell isn't being mined. */
    public static int crackStage(final BlockGroupEntity group, final int cellId) {
        // Progress maps to tenths, so 0.37 gives stage 3; anything from 0.9 upward, including
        // overshoot past 1, is capped at stage 9.
        if (group.getId() != miningGroupId || cellId != miningCellId || progress <= 0f) return -1;
        return Math.min(9, (int) (progress * 10));
    }

    /**
     * Start of the client tick: clears state without a level, otherwise advances solid motion.
     */
    public static void tickStart(final Minecraft mc) {
        // Without a level, drag mode, the aim and the mining state are all cleared so nothing
        // carries over into the next level.
        if (mc.level == null) {
            ZarithNetwork.clientDragMode = false;
            target = null;
            reset();
            return;
        }
        // While paused, solids are not advanced.
        if (mc.isPaused()) return;
        SolidMotion.advanceAll(mc.level, mc.player);
        if (mc.player != null) SolidMotion.beforeLocalPlayerTick(mc.player);
    }

    /**
     * End of the client tick: mining, vehicle controls and effects.
     */
    public static void tickEnd(final Minecraft mc) {
        if (mc.level == null || mc.isPaused()) return;
        // Releasing the use key re-enables startUseItem after a handled use.
        if (useHeld && !mc.options.keyUse.isDown()) useHeld = false;
        tickMining(mc);
        VehicleControls.tick(mc);
        SolidEffects.tick(mc);
        SolidShade.tick(mc);
    }

    /**
     * Returns the first non-removed group in the level whose holder id is the local player's id,
     * or null; startAttack and startUseItem check this before any aimed cell.
     */
    private static BlockGroupEntity held(final Minecraft mc) {
        if (mc.player == null || mc.level == null) return null;
        final int me = mc.player.getId();
        for (final ZarithSolid solid : ZarithSolids.in(mc.level)) if (solid instanceof BlockGroupEntity group && !group.isRemoved() && group.holderId() == me) return group;
        return null;
    }

    public static void pick(final float partialTick) {
        final Minecraft mc = Minecraft.getInstance();
        // Arrow pins are placed before the early returns, so this runs each frame even with no
        // player or no solids.
        ArrowPins.place(mc.level, partialTick);
        target = null;
        final Entity camera = mc.getCameraEntity();
        if (camera == null || mc.level == null || mc.gameMode == null || mc.player == null) return;
        // With no solids in the level the aim stays null and the vanilla hit is left untouched.
        if (!ZarithSolids.any(mc.level)) return;
        final double reach = mc.player.blockInteractionRange();
        final Vec3 eye = camera.getEyePosition(partialTick);
        final Vec3 look = camera.getViewVector(partialTick);
        final Vec3 end = eye.add(look.scale(reach));
        // best starts at reach; a non-miss vanilla hit lowers it to that distance. With reach 4.5
        // and a vanilla block at 3.2, a cell at 3.5 loses and a cell at 3.0 wins.
        double best = reach;
        final HitResult vanilla = mc.hitResult;
        if (vanilla != null && vanilla.getType() != HitResult.Type.MISS)
            best = Math.min(best, eye.distanceTo(vanilla.getLocation())); // only beat real hits
        final Vector3d origin = new Vector3d();
        final Quaternionf rotation = new Quaternionf();
        Target found = null;
        final int me = mc.player.getId();
        for (final ZarithSolid solid : ZarithSolids.near(mc.level, new AABB(eye, end).inflate(0.5))) {
            // The group held by the local player is skipped, so the ray passes through it.
            if (!(solid instanceof BlockGroupEntity group) || group.isRemoved() || group.holderId() == me) continue;
            group.renderPose(partialTick, origin, rotation);
            // The conjugate serves as the inverse rotation, which holds for a unit quaternion.
            // Rotation keeps lengths, so a local t along the unit look vector is also the world
            // distance, which lets the hit point be rebuilt as eye plus look times t.
            final Quaternionf inverse = new Quaternionf(rotation).conjugate();
            final Vector3f localEye = inverse.transform(new Vector3f((float) (eye.x - origin.x), (float) (eye.y - origin.y), (float) (eye.z - origin.z)));
            final Vector3f localDir = inverse.transform(new Vector3f((float) look.x, (float) look.y, (float) look.z));
            // Single-element arrays act as out parameters; t stays -1 when raycast finds nothing.
            final double[] t = { -1 };
            final long[] fire = new long[1];
            final int cell = raycast(group, group.fires(), localEye, localDir, best, t, fire);
            // Each closer hit lowers best, so later groups must beat it and also get the shorter
            // limit in raycast.
            if (t[0] >= 0 && t[0] < best) {
                best = t[0];
                found = new Target(group, cell, eye.add(look.scale(t[0])), fire[0]);
            }
        }
        if (found != null) {
            // The crosshair result becomes an entity hit on the group at the aimed point, which
            // asBlockHit can later turn into a block hit.
            target = found; mc.hitResult = new EntityHitResult(found.group(), found.hit());
            mc.crosshairPickEntity = found.group();
        }
    }

    /**
     * 3D-DDA ray walk through the group's local cell grid; live cells are tested precisely with
     * {@link #hitOutline}, empty cells holding a fire stop the walk.
     */
    private static int raycast(final BlockGroupEntity group, final LongSet fires, final Vector3f p, final Vector3f d, final double max, final double[] tOut, final long[] fireOut) {
        final BlockGrid blocks = group.grid();
        // Local coordinates are cell coordinates, so flooring the eye gives the starting cell. A
        // zero direction component still gets step -1, but its infinite tMax means that axis never
        // steps.
        int x = (int) Math.floor(p.x), y = (int) Math.floor(p.y), z = (int) Math.floor(p.z);
        int stepX = d.x > 0 ? 1 : -1, stepY = d.y > 0 ? 1 : -1, stepZ = d.z > 0 ? 1 : -1;
        // tDelta is the t needed to cross one whole cell on an axis; a zero component gives
        // infinity.
        double tDeltaX = d.x == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d.x);
        double tDeltaY = d.y == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d.y);
        double tDeltaZ = d.z == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d.z);
        // tMax is the t of the first cell boundary on each axis. For p.x 2.3 and d.x 0.5: x is 2,
        // tDeltaX is 2, and tMaxX is (3 - 2.3) * 2 = 1.4.
        double tMaxX = d.x == 0 ? Double.POSITIVE_INFINITY : ((d.x > 0 ? x + 1 - p.x : p.x - x)) * tDeltaX;
        double tMaxY = d.y == 0 ? Double.POSITIVE_INFINITY : ((d.y > 0 ? y + 1 - p.y : p.y - y)) * tDeltaY;
        double tMaxZ = d.z == 0 ? Double.POSITIVE_INFINITY : ((d.z > 0 ? z + 1 - p.z : p.z - z)) * tDeltaZ;
        double t = 0;
        // The walk is limited to 256 cells and stops once the entry t of the current cell passes
        // max.
        for (int i = 0; i < 256 && t <= max; i++) {
            final int cell = blocks.liveAt(x, y, z);
            // A live cell whose outline the ray misses, such as a partial block, does not stop the
            // walk.
            if (cell >= 0) {
                final double tIn = hitOutline(group, cell, p, d);
                if (tIn >= 0) {
                    tOut[0] = tIn;
                    return cell;
                }
            } else if (fires.contains(BlockPos.asLong(x, y, z))) {
                tOut[0] = t;
                fireOut[0] = BlockPos.asLong(x, y, z);
                return -1;
            }
            // Steps along the axis whose boundary comes first. Because the tests are strict, X
            // never wins a tie, and a Y–Z tie steps Z.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                t = tMaxX;
                tMaxX += tDeltaX;
                x += stepX;
            } else if (tMaxY < tMaxZ) {
                t = tMaxY;
                tMaxY += tDeltaY;
                y += stepY;
            } else {
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                z += stepZ;
            }
        }
        // A miss leaves tOut unchanged at -1.
        return -1;
    }

    /**
     * Returns the local-space entry t of the ray against the cell's shape boxes (a full cube when
     * the shape is empty), or -1 on miss.
     */
    private static double hitOutline(final BlockGroupEntity group, final int cell, final Vector3f p, final Vector3f d) {
        final BlockGrid blocks = group.grid();
        final int x = blocks.x(cell), y = blocks.y(cell), z = blocks.z(cell);
        // The shape is evaluated as if the block stood at the origin, and then offset by the
        // cell's local coordinates.
        final VoxelShape shape = blocks.state(cell).getShape(group.level(), BlockPos.ZERO);
        // A cell with an empty shape is tested as a full cube, so it can still be aimed at.
        if (shape.isEmpty()) return slab(p, d, x, y, z, x + 1, y + 1, z + 1);
        double best = -1;
        // Keeps the smallest non-negative entry over all boxes of the shape; stays -1 if every box
        // misses.
        for (final AABB aabb : shape.toAabbs()) {
            final double tIn = slab(p, d, x + aabb.minX, y + aabb.minY, z + aabb.minZ, x + aabb.maxX, y + aabb.maxY, z + aabb.maxZ);
            if (tIn >= 0 && (best < 0 || tIn < best)) best = tIn;
        }
        return best;
    }

    /** Slab-method ray-vs-AABB; returns the entry t in the ray's local frame, or -1 on miss. */
    private static double slab(final Vector3f p, final Vector3f d, final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
        // tNear starts at 0, so a ray starting inside the box returns 0, and a box entirely behind
        // the origin misses.
        double tNear = 0, tFar = Double.POSITIVE_INFINITY;
        final double[] o = { p.x, p.y, p.z }, v = { d.x, d.y, d.z };
        final double[] lo = { minX, minY, minZ }, hi = { maxX, maxY, maxZ };
        for (int a = 0; a < 3; a++) {
            // A near-parallel axis only passes if the origin lies within that slab.
            if (Math.abs(v[a]) < 1e-9) {
                if (o[a] < lo[a] || o[a] > hi[a]) return -1;
                continue;
            }
            // With o 0.5, v 1, lo 2 and hi 3: t1 is 1.5 and t2 is 2.5, so this axis allows t from
            // 1.5 to 2.5.
            final double t1 = (lo[a] - o[a]) / v[a];
            final double t2 = (hi[a] - o[a]) / v[a];
            tNear = Math.max(tNear, Math.min(t1, t2));
            tFar  = Math.min(tFar,  Math.max(t1, t2));
            // If the allowed intervals of the axes no longer overlap, the ray misses the box.
            if (tNear > tFar) return -1;
        }
        return tNear;
    }

    /** Left-click: throws the held solid, puts out an aimed fire, or starts mining the aimed cell. */
    public static boolean startAttack(final Minecraft mc) {
        final LocalPlayer player = mc.player; 
        if (player == null || player.isSpectator()) return false;
        // Holding a group takes priority over any aim: the click throws it.
        if (held(mc) != null) {
            ZarithNetwork.sendThrow();
            player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            return true;
        }
        // False leaves the click to the normal attack.
        if (target == null || ZarithNetwork.clientDragMode) return false;
        // A negative cell id marks a fire aim set by raycast.
        if (target.cellId() < 0) {
            putOutFire(target);
            return true;
        }
        startMining(mc, target);
        return true;
    }

    private static void putOutFire(final Target target) {
        final LocalPlayer player = Minecraft.getInstance().player; 
        if (player == null || target.group().isRemoved()) return;
        player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        ZarithNetwork.sendPutOut(target.group(), target.fire());
        // The fire is removed locally right after sending, so it disappears at once; the aim is
        // cleared so the next pick has to find it again.
        target.group().fires().remove(target.fire()); // instant client feedback
        ZarithClient.target = null;
    }

    private static boolean useHeld; // set after a handled use until the use key is released

    /** Right-click: drops the held solid, or lights/strips the aimed cell with an item in hand. */
    public static boolean startUseItem(final Minecraft mc) {
        if (useHeld) return true; // swallow repeats while the use key stays down
        final LocalPlayer player = mc.player; 
        if (player == null || player.isSpectator()) return false;
        if (held(mc) != null) {
            ZarithNetwork.sendDrop();
            player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            // With useHeld set, repeat calls while the key stays down return true without sending
            // another drop.
            useHeld = true;
            return true;
        }
        if (target == null) return false;
        // In drag mode this press returns false and falls through once; later repeats are
        // swallowed until release.
        if (ZarithNetwork.clientDragMode) {
            useHeld = true; // no cell use while dragging
            return false;
        }
        final BlockGrid blocks = target.group().grid();
        int cell = target.cellId();
        // The aim can point at a cell that broke after the pick.
        if (!blocks.isLive(cell)) return false;
        // Hands are tried in enum order. The first hand holding a lighting item, or an item that
        // yields a stripped state, is used; lighting skips the strip check, so from stays null and
        // no axe sound plays.
        for (final InteractionHand hand : InteractionHand.values()) {
            final ItemStack stack = player.getItemInHand(hand);
            final boolean igniting = BlockGroupEntity.lights(stack);
            final BlockState from = igniting ? null : target.group().strippedState(player, hand, cell);
            if (!igniting && from == null) continue;
            player.swing(hand, SwingAnimation.DEFAULT, false);
            if (from != null) player.level().playLocalSound(target.hit().x, target.hit().y, target.hit().z,
                    BlockTools.axeSound(blocks.state(cell), from), SoundSource.BLOCKS, 1f, 1f, false);
            ZarithNetwork.sendUse(target.group(), cell, hand);
            return true;
        }
        return false; // nothing applicable in either hand: the normal use proceeds
    }

    private static final int HIT_DELAY = 5;       // ticks between hits on the same local block
    /**
     * For a sound volume of 1.0 the hit sound plays at (1 + 1) / 8 = 0.25.
     */
    private static final float HIT_VOLUME = 8f;   // hit sound volume divisor

    /**
     * Group entity id and cell id of the mined cell, -1 when none. progress is the summed break
     * fraction, delay counts ticks to wait before the next hit, and soundTicks paces hit effects.
     */
    private static int miningGroupId = -1;
    private static int miningCellId  = -1;
    private static float progress;
    private static int delay;
    private static int soundTicks;

    private static void startMining(final Minecraft mc, final Target target) {
        final LocalPlayer player = mc.player; 
        if (player == null || target.group().isRemoved()) return;
        final int cell = target.cellId();
        if (!target.group().grid().isLive(cell)) return;
        // Keeps progress if the same cell is clicked again, otherwise starts from zero.
        select(target);
        player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        // In creative the cell breaks on the click, and delay makes a held attack break the next
        // cell only after HIT_DELAY ticks.
        if (player.isCreative()) { // instant break, short cadence
            finish(mc, target, cell);
            delay = HIT_DELAY;
        } else if (perTick(player, target,cell) >= 1f) finish(mc, target, cell); // instamine
        // else: tickMining accumulates progress while attack is held
    }

    private static void tickMining(final Minecraft mc) {
        final LocalPlayer player = mc.player; 
        if (player == null) { reset(); return; }
        // Stop unless attack is held on a live aimed cell with no screen open.
        if (target == null
                || target.cellId() < 0
                || ZarithNetwork.clientDragMode
                || mc.gui.screen() != null
                || !mc.options.keyAttack.isDown()
                || player.isSpectator()
                || player.isUsingItem()
                || target.group().isRemoved()) { reset(); return; }
        // Progress survives only while the aim stays on the same group and cell; moving to another
        // cell restarts it.
        select(target);
        // The countdown runs before any swing, so HIT_DELAY 5 means five ticks with no hit.
        if (delay > 0) { delay--; return; }
        final int cell = target.cellId();
        if (!target.group().grid().isLive(cell)) { reset(); return; }
        player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        if (player.isCreative()) { finish(mc, target, cell); delay = HIT_DELAY; return; }
        final float step = perTick(player, target, cell);
        // Checked before adding, so only a first hit on a fresh cell with a step of at least 1
        // counts as instant.
        final boolean instant = progress <= 0f && step >= 1f;
        progress += step;
        // Effects play on the first hit and every fourth hit after it: soundTicks 0, 4, 8.
        if (soundTicks % 4 == 0) hitEffects(mc, target, cell);
        soundTicks++;
        if (progress >= 1f) {
            finish(mc, target, cell);
            if (!instant) delay = HIT_DELAY; // instamines keep their (now zero) cadence
        }
    }

    private static void select(final Target target) {
        if (target.group().getId() != miningGroupId || target.cellId() != miningCellId) {
            miningGroupId = target.group().getId(); 
            miningCellId = target.cellId(); 
            progress = 0f; 
            soundTicks = 0;
        }
    }

    /** World block position of a cell. */
    private static BlockPos worldPos(final Target target, final int cell) {
        // The cell's world point is floored to the block that contains it.
        final Vector3d v = target.group().cellToWorld(cell, new Vector3d());
        return BlockPos.containing(v.x, v.y, v.z);
    }

    private static float perTick(final LocalPlayer player, final Target target, final int cell) {
        // Break fraction per tick for the cell's block state at its world position.
        return BlockGroupEntity.destroyProgress(player, target.group().grid().state(cell), player.level(), worldPos(target, cell));
    }

    private static void hitEffects(final Minecraft mc, final Target target, final int cell) {
        final BlockState state = target.group().grid().state(cell);
        final SoundType sound = state.getSoundType();
        final Vec3 hit = target.hit();
        // Quiet hit sound at half pitch, plus two block particles at the aimed point with a small
        // horizontal spread and a fixed upward speed of 0.05.
        mc.getSoundManager().play(new SimpleSoundInstance(sound.getHitSound(), SoundSource.BLOCKS, (sound.getVolume() + 1f) / HIT_VOLUME, sound.getPitch() * 0.5f, mc.level.getRandom(), hit.x, hit.y, hit.z));
        for (int i = 0; i < 2; i++)
            mc.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), hit.x, hit.y, hit.z, (mc.level.getRandom().nextDouble() - 0.5) * 0.1, 0.05, (mc.level.getRandom().nextDouble() - 0.5) * 0.1);
    }

    private static void finish(final Minecraft mc, final Target target, final int cell) {
        final BlockGroupEntity group = target.group();
        // The block state and world point are read before clientPredictBreak runs, so the sound
        // and particles match the cell as it was mined.
        ZarithNetwork.sendMine(group, cell);
        final Vector3d c = group.cellToWorld(cell, new Vector3d());
        final BlockState state = group.grid().state(cell);
        final SoundType sound = state.getSoundType();
        mc.level.playLocalSound(c.x, c.y, c.z, sound.getBreakSound(), SoundSource.BLOCKS, (sound.getVolume() + 1f) / 2f, sound.getPitch() * 0.8f, false);
        final RandomSource random = mc.level.getRandom();
        // 24 particles, each within half a block of the cell's world point on each axis.
        for (int i = 0; i < 24; i++)
            mc.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), c.x + random.nextDouble() - 0.5, c.y + random.nextDouble() - 0.5, c.z + random.nextDouble() - 0.5, (random.nextDouble() - 0.5) * 0.15, random.nextDouble() * 0.1, (random.nextDouble() - 0.5) * 0.15);
        group.clientPredictBreak(cell); // client-side prediction
        // reset leaves delay alone, so a delay the caller sets after finish still applies;
        // clearing the aim makes the next pick choose a new cell.
        reset(); 
        ZarithClient.target = null;
    }

    /**
     * Clears which cell is mined and its progress, but not delay, so a pending countdown keeps
     * running.
     */
    private static void reset() { 
        miningGroupId = -1;
        miningCellId = -1;
        progress = 0f; 
        soundTicks = 0; 
    }

    private ZarithClient() { }
}
