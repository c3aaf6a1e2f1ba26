// Stand-in for Minecraft's BlockModelResolver: fills a block model render state from a block state.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
    private final ModelManager models;

    public BlockModelResolver(ModelManager models) {
        this.models = models;
    }

    /**
     * The display context is ignored in this stub.
     */
    public void update(BlockModelRenderState out, BlockState state, BlockDisplayContext context) {
        out.state = state;
        out.model = state.getRenderShape() == RenderShape.MODEL ? models.getBlockStateModelSet().get(state) : null;
    }
}
