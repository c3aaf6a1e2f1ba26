// Stand-in for Minecraft's CampfireBlock: a low block that is lit when placed.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Unlike Minecraft's campfire, no signal-fire or waterlogged property here.
 */
public class CampfireBlock extends Block {
    public CampfireBlock(Properties properties) {
        super(properties, BlockStateProperties.LIT, BlockStateProperties.HORIZONTAL_FACING);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.LIT, true));
    }

    public static boolean isLitCampfire(BlockState state) {
        return state.getBlock() instanceof CampfireBlock && state.getValue(BlockStateProperties.LIT);
    }
}
