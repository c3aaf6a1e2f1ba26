// Stand-in for Minecraft: how one kind of synced entity value travels.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record EntityDataSerializer<T>(StreamCodec<FriendlyByteBuf, T> codec) {
}
