// Stand-in for Minecraft's BaseFireBlock: where fire may be placed, and which fire state to place.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(Properties properties, Property<?>... stateProperties) {
        super(properties, stateProperties);
    }

    public static BlockState getState(BlockGetter level, BlockPos pos) {
        return Blocks.FIRE.defaultBlockState();
    }

    /** An empty space where fire would stay. */
    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction direction) {
        return level.getBlockState(pos).isAir() && ((FireBlock) Blocks.FIRE).canSurvive(level, pos);
    }
}
