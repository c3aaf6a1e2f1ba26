package com.brarira.zarith.group;

import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.physics.ArrowPins;
import com.brarira.zarith.physics.StuckArrow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Arrows stuck in a shape. Each is held at its impact point in the shape's frame and moved
 * with the shape every tick; pins are mirrored to viewers.
 */
final class StuckArrows {

    private static final int SAVED_INTS = 10;
    /** How long a reloaded pin waits for its arrow to load in, before its record is dropped. */
    private static final int LOAD_WAIT = 100;

    private static final class Stuck {

        final UUID uuid;

        /** Impact point and shaft heading in the shape's rest frame. */
        final Vector3f local, dir;

        /** Null until a reloaded record finds its arrow. */
        AbstractArrow arrow;
        int waited;

        Stuck(UUID uuid, Vector3f local, Vector3f dir) {
            this.uuid = uuid;
            this.local = local;
            this.dir = dir;
        }
    }

    private final List<Stuck> stuck = new ArrayList<>();

    boolean isEmpty() {
        return stuck.isEmpty();
    }

    /** Records an arrow stuck in the shape, or holds it again if it is already recorded. */
    void attach(BlockGroupEntity block, AbstractArrow arrow, Vector3d center, Quaternionf rotation) {
        for (Stuck s : stuck) {
            if (s.uuid.equals(arrow.getUUID())) {
                hold(block, s, arrow);
                return;
            }
        }
        Quaternionf inverse = new Quaternionf(rotation).conjugate();
        Vector3f local = inverse.transform(new Vector3f(
                (float) (arrow.getX() - center.x),
                (float) (arrow.getY() - center.y),
                (float) (arrow.getZ() - center.z)));
        Vector3f dir = inverse.transform(ArrowPins.heading(arrow));
        Stuck s = new Stuck(arrow.getUUID(), local, dir);
        stuck.add(s);
        hold(block, s, arrow);
    }

    /** Binds one arrow to this shape and tells viewers to pin it. */
    private static void hold(BlockGroupEntity block, Stuck s, AbstractArrow arrow) {
        s.arrow = arrow;
        ((StuckArrow) arrow).zarith$setHolder(block);
        ZarithNetwork.sendPin(
                (ServerLevel) block.level(), block, arrow.getId(), s.local, s.dir);
    }

    /**
     * Each arrow that still holds is brought to its world point; one that has let go is dropped
     * from the ledger and unpinned for viewers.
     */
    void tick(ServerLevel level, BlockGroupEntity block, Vector3d center, Quaternionf rotation) {
        var it = stuck.iterator();
        while (it.hasNext()) {
            Stuck s = it.next();
            if (s.arrow == null) {
                // A record reloaded from disk: its arrow may load a few ticks after the shape.
                // Wait for it, and only give up when nothing comes.
                if (!(level.getEntity(s.uuid) instanceof AbstractArrow arrow)) {
                    if (++s.waited > LOAD_WAIT) it.remove();
                    continue;
                }
                hold(block, s, arrow);
            }
            AbstractArrow arrow = s.arrow;
            StuckArrow duck = (StuckArrow) arrow;
            if (arrow.isRemoved() || !duck.zarith$inGround() || arrow.noPhysics
                    || duck.zarith$holder() != block) {
                // The arrow let go, or another shape has taken it over: drop the pin.
                if (duck.zarith$holder() == block) duck.zarith$setHolder(null);
                if (!arrow.isRemoved()) {
                    ZarithNetwork.sendUnpin(
                            level, block, arrow.getId(), null);
                }
                it.remove();
                continue;
            }
            ArrowPins.place(arrow, center, rotation, s.local, s.dir);
        }
    }

    /**
     * Frees every arrow this shape still holds, with the motion {@code motionAt} gives for its
     * local point, and forgets them all.
     */
    void releaseAll(ServerLevel level, BlockGroupEntity block, Function<Vector3f, Vec3> motionAt) {
        for (Stuck s : stuck) {
            if (s.arrow == null || s.arrow.isRemoved()) continue;
            StuckArrow duck = (StuckArrow) s.arrow;
            if (duck.zarith$holder() != block) continue;
            duck.zarith$setHolder(null);
            Vec3 motion = motionAt.apply(s.local);
            duck.zarith$release(motion);
            ZarithNetwork.sendUnpin(
                    level, block, s.arrow.getId(), motion);
        }
        stuck.clear();
    }

    /** Mirrors every pin to a player who has just met the shape, naming the shape. */
    void sendAll(ServerPlayer player, BlockGroupEntity block) {
        for (Stuck s : stuck) {
            if (s.arrow != null && !s.arrow.isRemoved()) {
                ZarithNetwork.sendPin(
                        player, block, s.arrow.getId(), s.local, s.dir);
            }
        }
    }

    int[] save() {
        int[] out = new int[stuck.size() * SAVED_INTS];
        int i = 0;
        for (Stuck s : stuck) {
            int[] uuid = UUIDUtil.uuidToIntArray(s.uuid);
            System.arraycopy(uuid, 0, out, i, 4);
            out[i + 4] = Float.floatToIntBits(s.local.x);
            out[i + 5] = Float.floatToIntBits(s.local.y);
            out[i + 6] = Float.floatToIntBits(s.local.z);
            out[i + 7] = Float.floatToIntBits(s.dir.x);
            out[i + 8] = Float.floatToIntBits(s.dir.y);
            out[i + 9] = Float.floatToIntBits(s.dir.z);
            i += SAVED_INTS;
        }
        return out;
    }

    void load(int[] data) {
        stuck.clear();
        for (int i = 0; i + SAVED_INTS <= data.length; i += SAVED_INTS) {
            UUID uuid = UUIDUtil.uuidFromIntArray(
                    new int[]{data[i], data[i + 1], data[i + 2], data[i + 3]});
            Vector3f local = new Vector3f(Float.intBitsToFloat(data[i + 4]),
                    Float.intBitsToFloat(data[i + 5]), Float.intBitsToFloat(data[i + 6]));
            Vector3f dir = new Vector3f(Float.intBitsToFloat(data[i + 7]),
                    Float.intBitsToFloat(data[i + 8]), Float.intBitsToFloat(data[i + 9]));
            stuck.add(new Stuck(uuid, local, dir));
        }
    }
}
