// Stand-in for Fabric API's payload type registry: each direction keeps its payload types' codecs, and
// encodes (type id, then the codec's bytes) and decodes payloads through them.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();
    private final Map<Identifier, StreamCodec<? super FriendlyByteBuf, ?>> codecs = new HashMap<>();

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Payload registered twice: " + type.id());
    }

    public boolean has(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type.id());
    }

    /**
     * Fabric API's registry does not encode or decode payloads for callers; this stub does both
     * itself, writing the type id before the codec's bytes so that decode can read the id back and
     * pick the codec.
     */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeIdentifier(payload.type().id());
        ((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) codec(payload.type().id())).encode(buf, payload);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }

    public CustomPacketPayload decode(byte[] data) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        return (CustomPacketPayload) codec(buf.readIdentifier()).decode(buf);
    }

    private StreamCodec<? super FriendlyByteBuf, ?> codec(Identifier id) {
        StreamCodec<? super FriendlyByteBuf, ?> codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Unknown payload type: " + id);
        return codec;
    }
}
