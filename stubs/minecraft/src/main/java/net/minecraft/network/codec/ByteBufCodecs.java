// Stand-in for Minecraft: stream codecs for plain values.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    /** A var-int length, then the bytes. */
    public static final StreamCodec<FriendlyByteBuf, byte[]> BYTE_ARRAY =
            StreamCodec.of(FriendlyByteBuf::writeByteArray, FriendlyByteBuf::readByteArray);

    private ByteBufCodecs() {
    }
}
