// Stand-in for Minecraft's ServerGamePacketListenerImpl: takes a player's moves from its client (the
// host), and disconnects a player that floats with no blocks around it for over four seconds.
package net.minecraft.server.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public final ServerPlayer player;
    private boolean clientIsFloating;
    private int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** The client moved its player towards (x, y, z), looking along yRot and xRot. */
    public void handleMovePlayer(double x, double y, double z, float yRot, float xRot) {
        double rise = y - player.getY();
        player.move(MoverType.PLAYER, new Vec3(x - player.getX(), rise, z - player.getZ()));
        player.setYRot(yRot);
        player.setXRot(xRot);
        clientIsFloating = rise >= -0.03125 && !player.onGround() && !player.getAbilities().mayfly
                && !player.isSpectator() && noBlocksAround(player);
    }

    /** Whether nothing but air is around and just below the entity. */
    private boolean noBlocksAround(Entity entity) {
        AABB box = entity.getBoundingBox().inflate(0.0625).expandTowards(0, -0.55, 0);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!player.level().getBlockState(pos).isAir()) return false;
        }
        return true;
    }

    /** Pick-item: the stack goes to the main hand (the mod's ServerGamePacketListenerInvoker targets it). */
    private void tryPickItem(ItemStack stack) {
        if (!stack.isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    public void tick() {
        if (!clientIsFloating || player.isPassenger() || player.isRemoved()) {
            aboveGroundTickCount = 0;
        } else if (++aboveGroundTickCount > 80) {
            disconnect(Component.literal("Flying is not enabled on this server"));
        }
    }

    public void disconnect(Component reason) {
        player.messages.accept("Disconnected: " + reason.getString());
        server.getPlayerList().remove(player);
    }
}
