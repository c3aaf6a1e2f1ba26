/*
 * Keeps the physics block entity type available to the rest of the mod without registering it
 * here. createPhysicsBlockType builds the type under a key made from PHYSICS_BLOCK_ID, code
 * outside this class hands in a supplier through bind, and physicsBlock() resolves that supplier
 * on each call.
 */
package com.brarira.zarith;

import com.brarira.zarith.entity.PhysicsBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Holds mod entity types.
 *
 * <p>Slots are filled by the loader adapter during registration.
 */
public final class ZarithEntities {
    /**
     * Registry ID for the physics block entity.
     */
    public static final Identifier PHYSICS_BLOCK_ID = Zarith.id("physics_block");
    /**
     * Null until bind runs; physicsBlock() dereferences it directly, so calling it before binding
     * throws NullPointerException.
     */
    private static Supplier<EntityType<PhysicsBlockEntity>> physicsBlock;

    private ZarithEntities() {
    }

    /**
     * Returns the physics block entity type.
     *
     * @return the registered entity type
     */
    public static EntityType<PhysicsBlockEntity> physicsBlock() {
        // Calls the supplier each time instead of caching the result, so it returns whatever the
        // bound supplier currently yields.
        return physicsBlock.get();
    }

    /**
     * Binds the physics block entity type supplier.
     *
     * @param physicsBlockType the supplier to bind
     */
    public static void bind(Supplier<EntityType<PhysicsBlockEntity>> physicsBlockType) {
        physicsBlock = physicsBlockType;
    }

    /**
     * Builds the physics block entity type.
     *
     * @return a new {@link EntityType} for physics block entities
     */
    public static EntityType<PhysicsBlockEntity> createPhysicsBlockType() {
        // A one-block hitbox that is immune to fire, with a client tracking range of 10 and
        // updates every tick; the resource key ties the built type to PHYSICS_BLOCK_ID.
        return EntityType.Builder.of(PhysicsBlockEntity::new, MobCategory.MISC)
                .sized(1.0f, 1.0f)
                .fireImmune()
                .clientTrackingRange(10)
                .updateInterval(1)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, PHYSICS_BLOCK_ID));
    }
}
