// Stand-in for Minecraft's EntityRenderers: the renderer providers registered per entity type.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    private EntityRenderers() {
    }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** A new renderer for the type, null when none is registered. */
    public static EntityRenderer<?, ?> create(EntityType<?> type, EntityRendererProvider.Context context) {
        EntityRendererProvider<?> provider = PROVIDERS.get(type);
        return provider == null ? null : provider.create(context);
    }
}
