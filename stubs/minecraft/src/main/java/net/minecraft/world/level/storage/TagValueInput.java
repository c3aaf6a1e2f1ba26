// Stand-in for Minecraft's TagValueInput: a ValueInput over an NBT compound.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput implements ValueInput {
    private final ProblemReporter problems;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter problems, CompoundTag tag) {
        this.problems = problems;
        this.tag = tag;
    }

    /**
     * The registry lookup is ignored in this stub, while Minecraft's TagValueInput decodes values
     * through registry-aware ops built from it.
     */
    public static ValueInput create(ProblemReporter problems, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(problems, tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        if (value == null) return Optional.empty();
        Optional<T> out = codec.decode(value);
        if (out.isEmpty()) problems.report("Cannot read " + key + ": " + value);
        return out;
    }

    @Override
    public byte getByteOr(String key, byte fallback) {
        return tag.getByteOr(key, fallback);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return tag.getStringOr(key, fallback);
    }
}
