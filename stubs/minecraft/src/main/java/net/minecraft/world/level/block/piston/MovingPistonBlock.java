// Stand-in for Minecraft's MovingPistonBlock: the block standing where a block is being pushed, whose
// block entity moves it.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MovingPistonBlock extends Block implements EntityBlock {
    public MovingPistonBlock(Properties properties) {
        // Minecraft's moving piston has facing and piston-type properties; this stub block has
        // none.
        super(properties);
    }

    public static BlockEntity newMovingBlockEntity(BlockPos pos, BlockState state, BlockState movedState,
            Direction direction, boolean extending, boolean isSourcePiston) {
        return new PistonMovingBlockEntity(pos, state, movedState, direction, extending, isSourcePiston);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        return type == BlockEntityType.PISTON ? (BlockEntityTicker<T>) (BlockEntityTicker<PistonMovingBlockEntity>)
                PistonMovingBlockEntity::tick : null;
    }
}
