// Stand-in for Minecraft's EntityRendererProvider: makes an entity type's renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /**
     * Here Context holds only block models, unlike Minecraft's fuller one.
     */
    class Context {
        private final BlockModelResolver blockModels;

        public Context(BlockModelResolver blockModels) {
            this.blockModels = blockModels;
        }

        public BlockModelResolver getBlockModelResolver() {
            return blockModels;
        }
    }
}
