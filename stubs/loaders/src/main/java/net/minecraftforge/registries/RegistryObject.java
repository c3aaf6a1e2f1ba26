// Stand-in for Forge's registry object: the entry a DeferredRegister registered under its id.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public final class RegistryObject<T> implements Supplier<T> {
    final Identifier id;
    T value;

    RegistryObject(Identifier id) {
        this.id = id;
    }

    @Override
    public T get() {
        return Objects.requireNonNull(value, () -> id + " is not registered yet");
    }
}
