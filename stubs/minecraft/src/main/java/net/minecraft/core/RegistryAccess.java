// Stand-in for Minecraft: the registries a server knows, the built-in ones plus data-driven ones
// (such as damage types) that are made empty on first lookup and filled by whoever loads the data.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> loaded = new HashMap<>();

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<T> builtIn = BuiltInRegistries.byKey(key);
        return builtIn != null ? builtIn : (Registry<T>) loaded.computeIfAbsent(key, k -> new Registry(k, null));
    }
}
