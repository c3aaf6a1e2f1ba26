// Stand-in for Minecraft's ValueInput: named values read back from saved data.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    byte getByteOr(String key, byte fallback);

    String getStringOr(String key, String fallback);
}
