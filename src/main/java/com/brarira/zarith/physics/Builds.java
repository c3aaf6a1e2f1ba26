/*
 * Keeps a server-side per-player build-mode map and, after a placement that consumed the action,
 * turns the placed block into a group entity through Contraptions.lift. set stores the flags with
 * bit 0 forced on and tells the client through ZarithNetwork, while isOn and flags read the same
 * map. GroupPlaceContext is a placement context whose facing queries all answer from a supplied
 * look vector rather than the player's rotation. buildable filters which block states afterPlace
 * may lift.
 */
package com.brarira.zarith.physics;

import com.brarira.zarith.command.Contraptions;
import com.brarira.zarith.group.HostedBlocks;
import com.brarira.zarith.network.ZarithNetwork;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

import org.joml.Vector3f;

/** Build mode, with per-player flags packed beside the on bit. */
public final class Builds {
    /**
     * Presence of a UUID means build mode is on, and its value is the full flag word with bit 0
     * always set.
     */
    private static final Map<UUID, Integer> ON = new HashMap<>();

    private Builds() {
    }

    public static boolean isOn(Player player) {
        return ON.containsKey(player.getUUID());
    }

    /** The player's flags, including the on bit; 1 when build mode is off. */
    public static int flags(Player player) {
        return ON.getOrDefault(player.getUUID(), 1);
    }

    public static void set(ServerPlayer player, boolean on, int flags) {
        // OR-ing in 1 keeps the on bit set whatever the caller passes, so flags 6 are stored as 7,
        // and turning off removes the entry entirely.
        if (on) ON.put(player.getUUID(), flags | 1);
        else ON.remove(player.getUUID());
        // The client is told after the map changes, in both the on and off cases.
        ZarithNetwork.sendBuildMode(player, on);
    }

    public static void clear() {
        ON.clear();
    }

    /** A place context whose facing comes from a given look vector. */
    public static final class GroupPlaceContext extends BlockPlaceContext {
        private final Vector3f look;

        public GroupPlaceContext(Player player, InteractionHand hand, ItemStack item, BlockHitResult hit,
                                 Vector3f look) {
            super(player, hand, item, hit);
            this.look = look;
        }

        @Override
        public Direction getHorizontalDirection() {
            // Ties between x and z go to the z axis, so look (1, 0, -1) gives NORTH.
            if (Math.abs(look.x) > Math.abs(look.z)) {
                return look.x > 0 ? Direction.EAST : Direction.WEST;
            }
            return look.z > 0 ? Direction.SOUTH : Direction.NORTH;
        }

        @Override
        public float getRotation() {
            // Yaw in degrees from the horizontal look components: look (0, 0, 1) gives 0 and look
            // (-1, 0, 0) gives atan2(1, 0), which is 90.
            return (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        }

        @Override
        public Direction getNearestLookingDirection() {
            float ax = Math.abs(look.x), ay = Math.abs(look.y), az = Math.abs(look.z);
            // Vertical wins ties, so look (0.5, 0.5, 0.2) gives UP; otherwise the horizontal rule
            // above decides.
            if (ay >= ax && ay >= az) {
                return look.y > 0 ? Direction.UP : Direction.DOWN;
            }
            return getHorizontalDirection();
        }

        @Override
        public Direction getNearestLookingVerticalDirection() {
            // A level look (y exactly 0) counts as DOWN.
            return look.y > 0 ? Direction.UP : Direction.DOWN;
        }

        @Override
        public Direction[] getNearestLookingDirections() {
            Direction[] order = Direction.values().clone();
            // Sorts by descending dot product with the look vector, so the most aligned face comes
            // first; for look (0, -1, 0) DOWN scores 1 and leads, and UP scores -1 and ends last.
            Arrays.sort(order, Comparator.comparingDouble(d ->
                    -(d.getStepX() * look.x + d.getStepY() * look.y + d.getStepZ() * look.z)));
            // When the clicked block is being replaced, the pure look order is used unchanged.
            if (replacingClickedOnBlock()) return order;
            // Move the face opposite the clicked one to the front, keeping the rest in order.
            Direction back = getClickedFace().getOpposite();
            int i = 0;
            while (i < order.length && order[i] != back) i++;
            // i == 0 means the face is already first; i == length would mean it was not found;
            // only in between is anything shifted right by one.
            if (i > 0 && i < order.length) {
                System.arraycopy(order, 0, order, 1, i);
                order[0] = back;
            }
            return order;
        }
    }

    /** After a block is placed in build mode: lift it into a group. */
    public static void afterPlace(BlockPlaceContext context, InteractionResult result) {
        // Acts only on the server, for a server player in build mode, when the placement consumed
        // the action and the level has a LevelPhysics instance.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)
                || !isOn(player) || !result.consumesAction()
                || LevelPhysics.get(level) == null) {
            return;
        }
        BlockPos pos = context.getClickedPos();
        // A position already hosted by a group is left as it is.
        if (HostedBlocks.isHosted(pos)) return;
        BlockState state = level.getBlockState(pos);
        if (!buildable(state)) return;
        // Spawns the entity Contraptions.lift builds from the block at this position, passing the
        // player's stored flags.
        level.addFreshEntity(Contraptions.lift(level, pos, flags(player)));
    }

    /** Movable blocks, except double-height blocks and bed parts. */
    public static boolean buildable(BlockState state) {
        return Contraptions.movable(state)
                && !state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && !state.hasProperty(BlockStateProperties.BED_PART);
    }
}
