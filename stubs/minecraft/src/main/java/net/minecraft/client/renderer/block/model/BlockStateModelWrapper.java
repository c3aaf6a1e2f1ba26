// Stand-in for Minecraft's BlockStateModelWrapper: a block's plain model, drawn in the block mesh.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;

public record BlockStateModelWrapper(BlockStateModel model) {
}
