package com.brarira.zarith.physics;

import com.brarira.zarith.core.physics.JointSettings;
import com.brarira.zarith.group.BlockGroupEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The joint tool: two right-clicks join two builds, and sneak-right-click pins one to the world.
 */
public final class Links {

    /** What kind of joint the next link creates. */
    public enum Mode {
        WELD, BALL, HINGE, MOTOR, ROPE, SPRING, UNLINK;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Motor spin. */
    private static final float MOTOR_SPEED = 4f;
    /** Motor strength, per tonne of the two builds. */
    private static final float MOTOR_TORQUE_PER_TONNE = 2500f;

    /** The spring's frequency and damping. */
    private static final float SPRING_FREQUENCY = 1.5f;
    private static final float SPRING_DAMPING = 0.2f;

    /** A player's chosen mode; only a player with a mode has the tool on. */
    private static final Map<UUID, Mode> MODES = new HashMap<>();
    /** The first pick of an in-progress link, keyed by player. */
    private static final Map<UUID, Pick> PICKS = new HashMap<>();

    /** A chosen point on a build, by level, entity id and build-local point. */
    private record Pick(ServerLevel level, int entityId, Vector3d local) {}

    private Links() {
    }

    /** The mode a player has chosen, if building with them. */
    public static Mode mode(Player player) {
        return MODES.get(player.getUUID());
    }

    /** Chooses a player's mode; null turns building off. */
    public static void setMode(ServerPlayer player, Mode mode) {
        PICKS.remove(player.getUUID());
        if (mode == null) {
            MODES.remove(player.getUUID());
        } else {
            MODES.put(player.getUUID(), mode);
        }
    }

    /** Runs while building a link: right-click to pick the first build, again on the second to join
     * them, sneak-right-click to pin, and again on the first pick to cancel. */
    public static InteractionResult interact(BlockGroupEntity entity, Player player, InteractionHand hand, Vec3 hit) {
        if (entity.level().isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        Mode mode = MODES.get(player.getUUID());
        if (mode == null) {
            return InteractionResult.PASS;
        }
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.CONSUME;
        }

        ServerLevel level = (ServerLevel) entity.level();
        UUID id = player.getUUID();
        Vector3d point = new Vector3d(hit.x, hit.y, hit.z);

        if (mode == Mode.UNLINK) {
            PICKS.remove(id);
            int removed = entity.unlinkAll();
            tell(serverPlayer, removed == 0 ? "Nothing is joined to that" : "Removed " + removed + (removed == 1 ? " joint" : " joints"));
            return InteractionResult.SUCCESS;
        }

        if (player.isSecondaryUseActive()) {
            PICKS.remove(id);
            entity.link(null, settings(mode, entity, null, point, point, player.getLookAngle()));
            tell(serverPlayer, "Pinned to the world (" + mode.id() + ")");
            return InteractionResult.SUCCESS;
        }

        Pick pick = PICKS.remove(id);
        BlockGroupEntity first = pick != null && pick.level == level
                && level.getEntity(pick.entityId) instanceof BlockGroupEntity g && !g.isRemoved() ? g : null;
        if (first == null) {
            PICKS.put(id, new Pick(level, entity.getId(), entity.worldToLocal(point.x, point.y, point.z, new Vector3d())));
            tell(serverPlayer, "Now right-click what to join it to (sneak-right-click pins it to the world)");
            return InteractionResult.SUCCESS;
        }
        if (first == entity) {
            tell(serverPlayer, "Cancelled");
            return InteractionResult.SUCCESS;
        }

        // The first pick's point, back in world space as the first build now stands.
        Vector3d firstPoint = first.localToWorld(pick.local.x, pick.local.y, pick.local.z, new Vector3d());
        first.link(entity, settings(mode, first, entity, firstPoint, point, player.getLookAngle()));
        tell(serverPlayer, "Joined (" + mode.id() + ")");
        return InteractionResult.SUCCESS;
    }

    /** The physics joint a mode creates, ready for {@link BlockGroupEntity#link}. Null entity means world. */
    private static JointSettings settings(Mode mode, BlockGroupEntity a, BlockGroupEntity b, Vector3d pointA, Vector3d pointB, Vec3 look) {
        JointSettings.Kind kind = switch (mode) {
            case WELD -> JointSettings.Kind.WELD;
            case HINGE, MOTOR -> JointSettings.Kind.HINGE;
            case ROPE -> JointSettings.Kind.ROPE;
            case SPRING -> JointSettings.Kind.SPRING;
            default -> JointSettings.Kind.BALL;
        };
        // Rope and spring connect two points, each end where it was picked.
        // The others share one point, the second pick; a null second entity means the world,
        // and the point's own coordinates are its anchor.
        boolean between = kind == JointSettings.Kind.ROPE || kind == JointSettings.Kind.SPRING;
        Vector3d atA = between ? pointA : pointB;
        Vector3d localA = a.worldToLocal(atA.x, atA.y, atA.z, new Vector3d());
        Vector3d localB = b == null ? new Vector3d(pointB) : b.worldToLocal(pointB.x, pointB.y, pointB.z, new Vector3d());
        JointSettings settings = JointSettings.of(kind)
                .anchors(localA.x, localA.y, localA.z, localB.x, localB.y, localB.z);
        if (kind == JointSettings.Kind.HINGE) {
            // Turn about the axis you are looking along, in each build's own frame.
            Vector3f axis = nearestAxis(look);
            Vector3f axisA = a.currentRotation().transformInverse(new Vector3f(axis));
            Vector3f axisB = b == null ? new Vector3f(axis) : b.currentRotation().transformInverse(new Vector3f(axis));
            settings.axes(axisA.x, axisA.y, axisA.z, axisB.x, axisB.y, axisB.z);
        }
        if (mode == Mode.MOTOR) {
            float tonnes = (a.mass() + (b == null ? 0f : b.mass())) / 1000f;
            settings.motor(MOTOR_SPEED, MOTOR_TORQUE_PER_TONNE * Math.max(0.1f, tonnes));
        }
        if (kind == JointSettings.Kind.SPRING) {
            settings.spring(SPRING_FREQUENCY, SPRING_DAMPING);
        }
        return settings;
    }

    /** The world axis most nearly along where the player looks — the one a hinge should turn about. */
    private static Vector3f nearestAxis(Vec3 look) {
        double ax = Math.abs(look.x), ay = Math.abs(look.y), az = Math.abs(look.z);
        if (ay >= ax && ay >= az) {
            return new Vector3f(0, 1, 0);
        }
        return ax >= az ? new Vector3f(1, 0, 0) : new Vector3f(0, 0, 1);
    }

    private static void tell(ServerPlayer player, String message) {
        player.sendOverlayMessage(Component.literal(message));
    }

    /** Forgets everyone's modes and first picks. */
    public static void clear() {
        MODES.clear();
        PICKS.clear();
    }
}
