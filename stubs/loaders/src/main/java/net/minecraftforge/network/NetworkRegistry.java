// Stand-in for Forge's network registry: channels by name, and the host's ends of the wire. Senders hand
// bytes (channel id, then the channel's own bytes) to toClient / toServer; the host delivers bytes with
// receive(sender, data), sender being null on the client.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    public static BiConsumer<ServerPlayer, byte[]> toClient = (player, data) -> {};
    public static Consumer<byte[]> toServer = data -> {};
    private static final Map<Identifier, SimpleChannel> CHANNELS = new HashMap<>();

    public static SimpleChannel newSimpleChannel(Identifier name, Supplier<String> version,
            Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        SimpleChannel channel = new SimpleChannel(name);
        if (CHANNELS.putIfAbsent(name, channel) != null) throw new IllegalArgumentException("Channel made twice: " + name);
        return channel;
    }

    /** Returns whether the message's handler marked it handled. */
    public static boolean receive(ServerPlayer sender, byte[] data) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        return CHANNELS.get(buf.readIdentifier()).receive(buf, sender);
    }
}
