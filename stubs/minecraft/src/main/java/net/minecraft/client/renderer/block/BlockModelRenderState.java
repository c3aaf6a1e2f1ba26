// Stand-in for Minecraft's BlockModelRenderState: a block model extracted for drawing on its own.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelRenderState {
    BlockState state;
    BlockStateModel model;

    public boolean isEmpty() {
        return model == null;
    }

    /**
     * Overlay and outline colour are ignored in this stub; only the light reaches the collector.
     */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        collector.submitBlockModel(poseStack, state, model.parts(), light);
    }
}
