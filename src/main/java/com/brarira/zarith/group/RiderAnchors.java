/*
 * Tracks which group each rider stands on, as a position in that group's local frame. On the
 * client, the local player's group is set by anchorLocal and cleared by releaseLocal or when the
 * group is removed or in another level. After each player tick, afterLocalPlayerTick sends the
 * player's local position when it changes or a keepalive is due, and sends a release once after
 * the player leaves a group. The server checks each claim in relay and passes it on. Receiving
 * clients call clientAnchor, which sets an eased target for each rider, and clientTick advances
 * that ease once per tick, producing the world position used by place and the displacement used by
 * walkDistance. All state is static, kept in plain fields and a non-synchronized map.
 */
package com.brarira.zarith.group;

import com.brarira.zarith.api.SolidMotion;
import com.brarira.zarith.network.ZarithNetwork;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Iterator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Riders bound to a group, on the local player (it travels with the group) and on other
 * entities (anchors relayed by the server, smoothed over a few ticks, and a rider more
 * than {@value #TIMEOUT} ticks silent drops off the group).
 */
public final class RiderAnchors {

    /** Local player anchor re-sent at least this often, in ticks. */
    private static final int KEEPALIVE = 20;
    /** Ticks without an update after which another rider's anchor expires. */
    private static final int TIMEOUT = 60;
    /** Ticks a new target is eased in over. */
    private static final int SMOOTH_STEPS = 3;
    /** Squared local distance the anchor has to move before it is re-sent. */
    private static final double RESEND_SQ = 1e-06;
    /** How far a claimed anchor may lie from the player. */
    private static final double CLAIM_RANGE = 16.0;
    /** Largest carried speed handed over on release. */
    private static final double MAX_FLING = 2.0;

    /** The group the local player is anchored to, or {@code null}. */
    private static BlockGroupEntity localGroup;

    /**
     * Only static members; no instances are made.
     */
    private RiderAnchors() {}

    /** The local player anchor exactly as last sent, or -1 for none. */
    private static int sentGroup = -1;
    /**
     * One vector reused and overwritten with set, so the next tick measures movement against the
     * anchor last sent.
     */
    private static final Vector3d sentLocal = new Vector3d();
    /** Ticks since the last transmission, for the keepalive. */
    private static int sinceSent;

    /**
     * @param player The local player
     * @return The group the local player is anchored to, or {@code null}. Clears a group that was removed or is in another level.
     */
    static BlockGroupEntity localGroup(Player player) {
        // The check runs on every read, so a stale group is dropped the first time it is asked for
        // after being removed or after the player changes level.
        if (localGroup != null && (localGroup.isRemoved() || localGroup.level() != player.level())) {
            localGroup = null;
        }
        return localGroup;
    }

    /** Anchors the local player to {@code group}. */
    static void anchorLocal(BlockGroupEntity group) {
        localGroup = group;
    }

    /** Releases the local player from {@code group}, optionally handing over the group's carried motion. */
    static void releaseLocal(BlockGroupEntity group, Player player, boolean keepMotion) {
        // Identity check, so releasing a group the player is not anchored to leaves the current
        // anchor and motion alone.
        if (localGroup != group) {
            return; // another group already took over
        }
        localGroup = null;

        Vec3 carry = SolidMotion.lastCarry(); // the last carried motion
        if (keepMotion && carry.lengthSqr() > 1.0E-8) {
            // Carries shorter than 1e-4 (squared below 1e-8) are ignored, which also keeps this
            // division away from zero. A carry of length 4 gives scale min(1, 2/4) = 0.5, so 2
            // blocks per tick are added; a carry of length 1.5 is added whole.
            double scale = Math.min(1.0, MAX_FLING / carry.length()); // hand the carry over, capped
            player.setDeltaMovement(player.getDeltaMovement().add(carry.scale(scale)));
        }
    }

    /**
     * Sends the local player's anchor when the group changed, the anchor moved, or the keepalive is due; sends a release once when there is no group. Runs after the client finished its own tick.
     *
     * @param player The local player
     */
    public static void afterLocalPlayerTick(Player player) {
        BlockGroupEntity group = localGroup(player);
        // Counted every tick and reset only on a send, so after KEEPALIVE (20) ticks without one
        // the next tick always sends.
        sinceSent++;

        if (group == null) {
            // sentGroup also records that a release is still owed, so the -1 anchor goes out once
            // and not every tick.
            if (sentGroup != -1) {
                sentGroup = -1;
                ZarithNetwork.sendAnchor(-1, 0, 0, 0);
            }
            return;
        }

        // The anchor is in the group's local frame, so a group moving under a standing player
        // leaves it unchanged; only the player's own movement relative to the group triggers a
        // resend.
        Vector3d local = group.worldToLocal(player.getX(), player.getY(), player.getZ(), new Vector3d());
        // RESEND_SQ is 1e-6 squared, so moving just 0.001 blocks in local space is enough to send
        // again.
        if (group.getId() != sentGroup || local.distanceSquared(sentLocal) >= RESEND_SQ || sinceSent >= KEEPALIVE) {
            sentGroup = group.getId();
            sentLocal.set(local);
            sinceSent = 0;
            // Coordinates are narrowed to float for sending, while sentLocal keeps full double
            // precision for the comparison.
            ZarithNetwork.sendAnchor(sentGroup, (float) local.x, (float) local.y, (float) local.z);
        }
    }

    /**
     * Relays one player's group anchor, if the group exists, the player rides nothing and the anchor lies within range of the player.
     *
     * @param player The sender
     * @param group  The claimed group id, or anything negative for no group
     * @param x      The anchor's group local x
     * @param y      The anchor's group local y
     * @param z      The anchor's group local z
     */
    public static void relay(ServerPlayer player, int group, float x, float y, float z) {
        if (group < 0) {
            // A release is passed on with no further checks, always as -1 with zero coordinates.
            ZarithNetwork.sendEntityAnchor(player, -1, 0, 0, 0);
            return;
        }

        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
            return; // non-finite coordinates
        }

        if (!(player.level().getEntity(group) instanceof BlockGroupEntity entity) || player.isPassenger()) {
            return; // not a group at all, or the player rides something
        }

        Vector3d world = entity.localToWorld(x, y, z, new Vector3d()); // can the player even reach such an anchor
        // CLAIM_RANGE 16 is compared squared, against 256. An anchor that maps 17 blocks from the
        // player is dropped and nothing is sent.
        if (world.distanceSquared(player.getX(), player.getY(), player.getZ()) > CLAIM_RANGE * CLAIM_RANGE) {
            return;
        }

        ZarithNetwork.sendEntityAnchor(player, group, x, y, z);
    }

    /** One other rider bound to a group. */
    private static final class Anchor {
        /**
         * The group's entity id; an update naming another group replaces the whole Anchor, so
         * easing starts over.
         */
        int group;
        /** Local anchor the render eases toward. */
        final Vector3d target = new Vector3d();
        /** Last rendered local anchor, eased toward the target each tick. */
        final Vector3d current = new Vector3d();
        /**
         * The eased local anchor one tick earlier, compared with current to get walk.
         */
        final Vector3d previous = new Vector3d();
        /** Whether an eased pose exists. */
        boolean started;
        /** Remaining ticks the ease has to reach the current target in. */
        int steps;
        /** The client tick of the last update, for expiry. */
        int heard;
        /** World position to stand at this frame. */
        Vec3 place;
        /** World displacement of the last completed tick, for the walk cycle. */
        Vec3 walk;
    }

    /**
     * Keyed by rider entity id. Entries are added only by clientAnchor and removed by a negative
     * relay or by pruning in clientTick.
     */
    private static final Int2ObjectMap<Anchor> ANCHORS = new Int2ObjectOpenHashMap<>();
    /** The level {@link #ANCHORS} is valid for, so a dimension change does not drag old anchors along. */
    private static Level anchorLevel;
    /** Client tick counter driving expiry. */
    private static int clientTicks;

    /**
     * Takes one relayed anchor over: a new target is eased toward over a few ticks, and a negative group drops the anchor.
     *
     * @param rider The anchored entity's id
     * @param group The claimed group id, negative for none
     * @param x     The anchor's group local x
     * @param y     The anchor's group local y
     * @param z     The anchor's group local z
     */
    public static void clientAnchor(int rider, int group, float x, float y, float z) {
        if (group < 0) {
            ANCHORS.remove(rider);
            return;
        }

        Anchor anchor = ANCHORS.get(rider);
        // A new Anchor is not yet started, so its first tick seeds current from the rider's actual
        // position instead of easing from the origin.
        if (anchor == null || anchor.group != group) {
            anchor = new Anchor();
            anchor.group = group;
            ANCHORS.put(rider, anchor);
        }

        anchor.target.set(x, y, z);
        // Each update restarts the ease with three steps from wherever current stands, so a new
        // target arriving mid-ease is approached from the eased point.
        anchor.steps = SMOOTH_STEPS;
        // heard stamps the tick counter. With TIMEOUT 60, an anchor silent for 61 ticks is
        // dropped, well above the sender's 20-tick keepalive.
        anchor.heard = clientTicks;
    }

    /**
     * Eases every anchor one step, derives its world position and walk displacement, and drops anchors that went silent, whose entity is gone, local or riding, or whose group is gone.
     *
     * @param level  The client level
     * @param local  The local player, which is never anchored here
     */
    public static void clientTick(Level level, Player local) {
        clientTicks++;
        // Compared by identity; a new level object, or null, wipes every anchor before any is
        // read.
        if (level != anchorLevel) {
            ANCHORS.clear();
            anchorLevel = level;
        }

        if (level == null || ANCHORS.isEmpty()) {
            return;
        }

        Iterator<Int2ObjectMap.Entry<Anchor>> all = ANCHORS.int2ObjectEntrySet().iterator();
        Vector3d world = new Vector3d();
        Vector3d was = new Vector3d();

        while (all.hasNext()) {
            Int2ObjectMap.Entry<Anchor> entry = all.next();
            Anchor anchor = entry.getValue();
            Entity rider = level.getEntity(entry.getIntKey());
            // Removal goes through the iterator so the loop stays valid while pruning.
            if (clientTicks - anchor.heard > TIMEOUT || !(rider instanceof LivingEntity) || rider.isRemoved() || rider == local || rider.isPassenger() || !(level.getEntity(anchor.group) instanceof BlockGroupEntity host) || host.isRemoved()) {
                all.remove();
                continue;
            }

            if (!anchor.started) {
                host.worldToLocal(rider.getX(), rider.getY(), rider.getZ(), anchor.current);
                anchor.started = true;
            }
            anchor.previous.set(anchor.current);

            if (anchor.steps > 0) {
                // With 3 steps left and a target 0.9 blocks ahead, current moves 0.3; the next
                // tick spreads the remaining 0.6 over 2 steps, again 0.3, and the third lands on
                // the target. Once steps reaches 0, current stays put until the next update.
                anchor.target.sub(anchor.current, world).mul(1.0 / anchor.steps); // spread the remaining way over the remaining steps
                anchor.current.add(world);
                anchor.steps--;
            }

            // Both points go through the host's present transform, so walk holds only movement
            // relative to the group and none of the group's own motion.
            host.localToWorld(anchor.current.x, anchor.current.y, anchor.current.z, world);
            host.localToWorld(anchor.previous.x, anchor.previous.y, anchor.previous.z, was);
            // New Vec3 values are stored each tick, and place and walkDistance read them until the
            // next tick.
            anchor.place = new Vec3(world.x, world.y, world.z);
            anchor.walk = new Vec3(world.x - was.x, world.y - was.y, world.z - was.z);
        }
    }

    /**
     * Moves an anchored rider to its eased world position for this frame.
     *
     * @param rider The rider to place
     */
    public static void place(LivingEntity rider) {
        if (ANCHORS.isEmpty()) {
            return;
        }

        Anchor anchor = ANCHORS.get(rider.getId());
        if (anchor == null || anchor.place == null) {
            return;
        }

        // Only the position is set, so the rider's previous-tick coordinates stay as they were.
        rider.setPos(anchor.place.x, anchor.place.y, anchor.place.z);
    }

    /**
     * Estimates one rider's walk distance relative to the group carrying it.
     *
     * @param rider         The rider
     * @param includeHeight Whether vertical displacement counts
     *
     * @return Its blocks of relative displacement over the last tick, or negative when it is not a bound rider this frame
     */
    public static float walkDistance(LivingEntity rider, boolean includeHeight) {
        Vec3 own;
        if (rider instanceof Player local && local.isLocalPlayer()) {
            Vec3 carry = SolidMotion.lastCarry();
            // A carry of exactly zero is read as not riding, and -1 is returned.
            if (carry.lengthSqr() == 0.0) {
                return -1.0f;
            }

            // Take the group's carry out of the tick displacement, leaving the player's own walking
            own = new Vec3(rider.getX() - rider.xo - carry.x, rider.getY() - rider.yo - carry.y, rider.getZ() - rider.zo - carry.z);
        } else {
            if (ANCHORS.isEmpty()) {
                return -1.0f;
            }

            Anchor anchor = ANCHORS.get(rider.getId());
            if (anchor == null || anchor.walk == null) {
                return -1.0f;
            }

            own = anchor.walk;
        }

        // vertical holds the vertical component when includeHeight is set and zero otherwise, so
        // the result is either the full length or the xz length; own (3, 4, 0) gives 5 or 3.
        double vertical = includeHeight ? own.y : 0.0;
        return (float) Math.sqrt(own.x * own.x + vertical * vertical + own.z * own.z);
    }
}
