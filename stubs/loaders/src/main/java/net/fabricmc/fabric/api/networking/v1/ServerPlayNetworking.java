// Stand-in for Fabric API's server play networking: send() encodes a payload and hands the bytes to the
// host's toClient sink; the host delivers a client's bytes through receive(player, data).
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    public static BiConsumer<ServerPlayer, byte[]> toClient = (player, data) -> {};
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Carries only the player, while Fabric API's context also gives the server and a response
     * sender.
     */
    public record Context(ServerPlayer player) {}

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        // Replaces any earlier handler for the id, where Fabric API keeps the first one and
        // returns false.
        RECEIVERS.put(type.id(), handler);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        toClient.accept(player, PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, byte[] data) {
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(data);
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(payload, new Context(player));
    }
}
