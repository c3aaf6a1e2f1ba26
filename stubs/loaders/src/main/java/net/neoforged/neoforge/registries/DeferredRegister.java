// Stand-in for NeoForge's deferred register: entries wait until register(bus), which puts them into the
// Minecraft stand-in's built-in registry of that key.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

/**
 * register(modBus) ignores the bus and registers pending entries at once, where NeoForge waits for
 * RegisterEvent; create fails on keys outside the built-in registries.
 */
public class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String namespace;
    private final List<Runnable> pending = new ArrayList<>();

    private DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(Objects.requireNonNull(BuiltInRegistries.<T>byKey(key), key::toString), namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(Identifier.fromNamespaceAndPath(namespace, name));
        pending.add(() -> holder.value = Registry.register(registry, holder.id, factory.get()));
        return holder;
    }

    public void register(IEventBus modBus) {
        pending.forEach(Runnable::run);
        pending.clear();
    }
}
