// Stand-in for Minecraft: the built-in registries, filled by the classes that declare the entries
// (Blocks, Items, EntityType users, SoundEvents, ParticleTypes).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final Identifier AIR = Identifier.withDefaultNamespace("air");
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, AIR);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, AIR);
    /**
     * No default id is given here, while Minecraft's entity type registry is a defaulted one whose
     * default is the pig.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(Registries.PARTICLE_TYPE, null);

    private BuiltInRegistries() {
    }

    /** The built-in registry under key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<? extends T>> key) {
        for (Registry<?> r : new Registry<?>[]{BLOCK, ITEM, ENTITY_TYPE, SOUND_EVENT, PARTICLE_TYPE})
            if (r.key().equals(key)) return (Registry<T>) r;
        return null;
    }
}
