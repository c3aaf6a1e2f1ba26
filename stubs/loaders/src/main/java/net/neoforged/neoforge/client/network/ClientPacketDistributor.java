// Stand-in for NeoForge's client packet distributor: encodes a payload and hands the bytes to PayloadRegistrar.toServer.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ClientPacketDistributor {
    public static void sendToServer(CustomPacketPayload payload) {
        PayloadRegistrar.toServer.accept(PayloadRegistrar.encode(payload));
    }
}
