// Stand-in for Fabric API's client play networking: send() encodes a payload and hands the bytes to the
// host's toServer sink; the host delivers the server's bytes through receive(data).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    public static Consumer<byte[]> toServer = data -> {};
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context() {}

    /**
     * Replaces any earlier handler for the id and returns nothing, where Fabric API keeps the
     * first one and returns false.
     */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type.id(), handler);
    }

    /**
     * Only checks this side's registry, while Fabric API checks whether the connected server
     * declared it can receive the type.
     */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.serverboundPlay().has(type);
    }

    public static void send(CustomPacketPayload payload) {
        toServer.accept(PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    @SuppressWarnings("unchecked")
    public static void receive(byte[] data) {
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(data);
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(payload, new Context());
    }
}
