// Stand-in for Minecraft: the block state a block argument names.
package net.minecraft.commands.arguments.blocks;

import net.minecraft.world.level.block.state.BlockState;

public record BlockInput(BlockState state) {
    public BlockState getState() {
        return state;
    }
}
