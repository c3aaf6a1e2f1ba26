package com.brarira.zarith.physics;

import com.brarira.zarith.core.physics.PhysicsBody;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.network.ZarithNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Grab-and-throw. While a player has the mode on, right click grabs a group and left click throws
 * the held group where they're looking; left click on a group that isn't held shoves it. While
 * holding, sneaking reels the group in.
 *
 * <p>The held body is driven toward a point in front of the player's eye each tick.
 */
public final class Grabs {
    private Grabs() {}

    /** Closest the hold point can be reeled to the eye. */
    private static final double MIN_DISTANCE = 1.5D;
    private static final double REEL_PER_TICK = 0.15D;
    private static final float RESPONSIVENESS = 12f;
    private static final float MAX_SPEED = 30f;
    private static final float THROW_SPEED = 20f;
    private static final float SHOVE_SPEED = 6f;
    /** Past this distance from the eye the grab lets go on its own. */
    private static final double LEASH = 16.0D;

    private static final Set<UUID> ENABLED = new HashSet<>();
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private static final class Hold {
        final ServerLevel level;
        final int entityId;
        double distance;

        Hold(ServerLevel level, int entityId, double distance) {
            this.level = level;
            this.entityId = entityId;
            this.distance = distance;
        }
    }

    public static boolean isEnabled(Player player) {
        return ENABLED.contains(player.getUUID());
    }

    public static void setEnabled(ServerPlayer player, boolean enabled) {
        if (enabled) {
            ENABLED.add(player.getUUID());
        } else {
            ENABLED.remove(player.getUUID());
            release(player.getUUID());
        }
        ZarithNetwork.sendDragMode(player, enabled);
    }

    /** Right click grabs a group, or drops the one already held. */
    public static InteractionResult interact(BlockGroupEntity entity, Player player, InteractionHand hand) {
        if (entity.level().isClientSide()) {
            // The client only knows the mode from the server's drag-mode packet.
            return ZarithNetwork.clientDragMode && hand == InteractionHand.MAIN_HAND
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || !isEnabled(serverPlayer)) {
            return InteractionResult.PASS;
        }
        // Only the main hand grabs; the off-hand click is swallowed.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.CONSUME;
        }
        UUID id = player.getUUID();
        Hold current = HOLDS.get(id);
        if (current != null) {
            release(id);
            if (current.entityId == entity.getId()) {
                return InteractionResult.SUCCESS;
            }
        }
        PhysicsBody body = entity.body();
        if (body == null || !(entity.level() instanceof ServerLevel level)) {
            return InteractionResult.PASS;
        }
        double dist = Math.max(MIN_DISTANCE, player.getEyePosition().distanceTo(entity.centerVec()));
        HOLDS.put(id, new Hold(level, entity.getId(), dist));
        body.setHeld(true);
        entity.setHolder(player);
        // Held groups glow.
        entity.setGlowingTag(true);
        return InteractionResult.SUCCESS;
    }

    /** Left click: throws a held group, otherwise shoves (only while the mode is on). */
    public static void attack(BlockGroupEntity entity, Player player) {
        if (entity.level().isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        PhysicsBody body = entity.body();
        if (body == null) {
            return;
        }
        Hold hold = HOLDS.get(player.getUUID());
        if (hold != null && hold.entityId == entity.getId()) {
            throwHeld(serverPlayer);
            return;
        }
        if (!isEnabled(serverPlayer)) {
            return;
        }
        Vec3 look = player.getLookAngle();
        // The shover is credited as the thrower.
        entity.rememberThrower(player);
        body.addVelocity((float) look.x * SHOVE_SPEED, (float) look.y * SHOVE_SPEED + 1.5f,
                (float) look.z * SHOVE_SPEED);
        body.addAngularVelocity((float) (Math.random() - 0.5) * 6f, (float) (Math.random() - 0.5) * 6f,
                (float) (Math.random() - 0.5) * 6f);
    }

    /** Drops whatever is held, keeping the mode on. */
    public static void drop(ServerPlayer player) {
        release(player.getUUID());
    }

    public static void throwHeld(ServerPlayer player) {
        Hold hold = HOLDS.remove(player.getUUID());
        if (hold == null) {
            return;
        }
        Entity entity = hold.level.getEntity(hold.entityId);
        if (!(entity instanceof BlockGroupEntity group)) {
            return;
        }
        letGo(group);
        PhysicsBody body = group.body();
        if (body == null) {
            return;
        }
        Vec3 look = player.getLookAngle();
        group.rememberThrower(player);
        body.setLinearVelocity((float) look.x * THROW_SPEED, (float) look.y * THROW_SPEED, (float) look.z * THROW_SPEED);
    }

    static void tick(ServerLevel level, PhysicsSpace space) {
        Iterator<Map.Entry<UUID, Hold>> it = HOLDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Hold> entry = it.next();
            Hold hold = entry.getValue();
            if (hold.level != level) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            Entity held = level.getEntity(hold.entityId);
            if (!(held instanceof BlockGroupEntity group) || group.isRemoved() || group.body() == null) {
                it.remove();
                continue;
            }
            if (player == null || !player.isAlive() || player.level() != level
                    || player.getEyePosition().distanceTo(group.centerVec()) > LEASH) {
                it.remove();
                letGo(group);
                continue;
            }
            if (player.isShiftKeyDown()) {
                hold.distance = Math.max(MIN_DISTANCE, hold.distance - REEL_PER_TICK);
            }
            Vec3 target = player.getEyePosition().add(player.getLookAngle().scale(hold.distance));
            group.body().driveTowards(target.x, target.y, target.z, RESPONSIVENESS, MAX_SPEED);
        }
        if (level.getGameTime() % 100L == 0L) {
            ENABLED.removeIf(uuid -> level.getServer().getPlayerList().getPlayer(uuid) == null);
        }
    }

    private static void release(UUID player) {
        Hold hold = HOLDS.remove(player);
        if (hold == null) {
            return;
        }
        Entity entity = hold.level.getEntity(hold.entityId);
        if (entity instanceof BlockGroupEntity group) {
            letGo(group);
        }
    }

    private static void letGo(BlockGroupEntity group) {
        if (group.body() != null) {
            group.body().setHeld(false);
        }
        group.setHolder(null);
        group.setGlowingTag(false);
    }

    static void clear() {
        HOLDS.clear();
        ENABLED.clear();
    }
}
