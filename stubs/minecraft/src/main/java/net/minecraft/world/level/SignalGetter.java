// Stand-in for Minecraft's SignalGetter: redstone signals read between neighbouring blocks. A direction
// points from the block asking towards the block at pos.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.state.BlockState;

public interface SignalGetter extends BlockGetter {
    default int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    /** The strongest signal blocks around pos feed into it directly. */
    default int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) best = Math.max(best, getDirectSignal(pos.relative(d), d));
        return best;
    }

    /** The signal the block at pos gives out in direction, or what a conducting block is fed. */
    default int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    /** A side input's signal: only from signal sources, and only from diodes when onlyDiodes. */
    default int getControlInputSignal(BlockPos pos, Direction direction, boolean onlyDiodes) {
        BlockState state = getBlockState(pos);
        if (onlyDiodes && !(state.getBlock() instanceof DiodeBlock)) return 0;
        return state.isSignalSource() ? getDirectSignal(pos, direction) : 0;
    }
}
