/*
 * Wraps one encoded ZarithNetwork message as a custom packet payload. The codec writes the array
 * with a length prefix and rebuilds the record from it, and TYPE ties the payload to the shared
 * channel id, which type() reports.
 */
package com.brarira.zarith.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The one packet Zarith sends: the {@link ZarithNetwork} encoding rides in a single byte array. */
public record ZarithPayload(byte[] data) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ZarithPayload> TYPE = new CustomPacketPayload.Type<>(ZarithNetwork.CHANNEL);
    public static final StreamCodec<FriendlyByteBuf, ZarithPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.BYTE_ARRAY, ZarithPayload::data, ZarithPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
