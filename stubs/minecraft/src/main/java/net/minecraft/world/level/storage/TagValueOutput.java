// Stand-in for Minecraft's TagValueOutput: a ValueOutput that builds an NBT compound.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

/**
 * Made with a public constructor here, without registries or a problem reporter, unlike
 * Minecraft's factory-made outputs.
 */
public final class TagValueOutput implements ValueOutput {
    private final CompoundTag tag = new CompoundTag();

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        tag.put(key, codec.encode(value));
    }

    @Override
    public void putString(String key, String value) {
        tag.putString(key, value);
    }

    public CompoundTag buildResult() {
        return tag;
    }
}
