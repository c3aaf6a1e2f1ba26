// Stand-in for Forge's deferred register: entries wait until register(bus), which puts them into the registry.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * register(modBus) ignores the bus and registers every pending entry at once, where Forge waits
 * for the bus's RegisterEvent.
 */
public class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String modId;
    private final List<Runnable> pending = new ArrayList<>();

    private DeferredRegister(Registry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> factory) {
        RegistryObject<I> object = new RegistryObject<>(Identifier.fromNamespaceAndPath(modId, name));
        pending.add(() -> object.value = Registry.register(registry, object.id, factory.get()));
        return object;
    }

    public void register(IEventBus modBus) {
        pending.forEach(Runnable::run);
        pending.clear();
    }
}
