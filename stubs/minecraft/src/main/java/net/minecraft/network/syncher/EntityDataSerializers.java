// Stand-in for Minecraft: the synced value kinds the mod's entities use.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Only BYTE and INT; Minecraft's class defines many more.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>(
            StreamCodec.of((buf, v) -> buf.writeByte(v), FriendlyByteBuf::readByte));
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>(
            StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt));

    private EntityDataSerializers() {
    }
}
