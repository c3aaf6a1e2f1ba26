// Stand-in for NeoForge's payload registrar: keeps each payload type's codec and handlers. Payloads travel as
// bytes (type id, then the codec's bytes) through the host's sinks toClient/toServer; the host delivers
// bytes with receiveOnServer / receiveOnClient.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Payloads from all registrars share one static map; receiveOnServer and receiveOnClient decode
 * and call that side's handler at once on the caller's thread, whereas NeoForge by default queues
 * handlers onto the main thread, and the context here offers only player().
 */
public final class PayloadRegistrar {
    public static BiConsumer<ServerPlayer, byte[]> toClient = (player, data) -> {};
    public static Consumer<byte[]> toServer = data -> {};
    private static final Map<Identifier, Entry> ENTRIES = new HashMap<>();

    /** NeoForge's IPayloadHandler. */
    public interface Handler<T> {
        void handle(T payload, Context context);
    }

    /** NeoForge's IPayloadContext: the sending player on the server, the local player on the client. */
    public interface Context {
        Player player();
    }

    private record Entry(StreamCodec<? super FriendlyByteBuf, ?> codec, Handler<?> onServer, Handler<?> onClient) {}

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, Handler<T> onServer, Handler<T> onClient) {
        if (ENTRIES.putIfAbsent(type.id(), new Entry(codec, onServer, onClient)) != null) {
            throw new IllegalArgumentException("Payload registered twice: " + type.id());
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public static byte[] encode(CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeIdentifier(payload.type().id());
        ((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) entry(payload.type().id()).codec).encode(buf, payload);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }

    public static void receiveOnServer(ServerPlayer sender, byte[] data) {
        receive(data, true, () -> sender);
    }

    public static void receiveOnClient(Player player, byte[] data) {
        receive(data, false, () -> player);
    }

    @SuppressWarnings("unchecked")
    private static void receive(byte[] data, boolean onServer, Context context) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        Entry entry = entry(buf.readIdentifier());
        Object payload = entry.codec.decode(buf);
        ((Handler<Object>) (onServer ? entry.onServer : entry.onClient)).handle(payload, context);
    }

    private static Entry entry(Identifier id) {
        Entry entry = ENTRIES.get(id);
        if (entry == null) throw new IllegalArgumentException("Unknown payload type: " + id);
        return entry;
    }
}
