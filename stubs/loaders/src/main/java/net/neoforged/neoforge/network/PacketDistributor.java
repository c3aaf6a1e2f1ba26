// Stand-in for NeoForge's packet distributor: encodes a payload and hands the bytes to PayloadRegistrar.toClient per player.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Tracking sends reach all other players in its level; NeoForge reaches only players tracking the
 * entity.
 */
public final class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.toClient.accept(player, PayloadRegistrar.encode(payload));
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        byte[] data = PayloadRegistrar.encode(payload);
        for (ServerPlayer player : ((ServerLevel) entity.level()).players()) {
            if (player != entity) PayloadRegistrar.toClient.accept(player, data);
        }
    }
}
