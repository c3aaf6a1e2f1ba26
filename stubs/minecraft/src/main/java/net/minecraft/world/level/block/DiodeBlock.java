// Stand-in for Minecraft's DiodeBlock (here also the repeater): powered two ticks after the block behind
// it (at its facing) gives a signal, unless a diode powering it from a side locks it; it powers the block
// in front.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
import static net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED;

/**
 * A repeater with no delay property: every change here waits a fixed two ticks, where Minecraft's
 * repeater waits two ticks per delay setting.
 */
public class DiodeBlock extends Block {
    public DiodeBlock(Properties properties) {
        super(properties, HORIZONTAL_FACING, POWERED);
    }

    protected int getInputSignal(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(HORIZONTAL_FACING);
        return level.getSignal(pos.relative(facing), facing);
    }

    /** The strongest signal a diode feeds in from either side. */
    protected int getAlternateSignal(SignalGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(HORIZONTAL_FACING);
        Direction left = Rotation.CLOCKWISE_90.rotate(facing);
        Direction right = Rotation.COUNTERCLOCKWISE_90.rotate(facing);
        return Math.max(level.getControlInputSignal(pos.relative(left), left, true),
                level.getControlInputSignal(pos.relative(right), right, true));
    }

    public boolean isLocked(Level level, BlockPos pos, BlockState state) {
        return getAlternateSignal(level, pos, state) > 0;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block source, Orientation orientation,
            boolean movedByPiston) {
        if (!isLocked(level, pos, state) && state.getValue(POWERED) != getInputSignal(level, pos, state) > 0) {
            level.scheduleTick(pos, this, 2);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        boolean on = getInputSignal(level, pos, state) > 0;
        // A pulse that ends before this tick is dropped here, whereas Minecraft's diode, once
        // ticked, turns on anyway and schedules another tick to turn off.
        if (isLocked(level, pos, state) || state.getValue(POWERED) == on) return;
        level.setBlock(pos, state.setValue(POWERED, on), UPDATE_CLIENTS);
        BlockPos front = pos.relative(state.getValue(HORIZONTAL_FACING).getOpposite());
        level.neighborChanged(front, this, null);
        level.updateNeighborsAt(front, this);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getDirectSignal(state, level, pos, direction);
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(POWERED) && state.getValue(HORIZONTAL_FACING) == direction ? 15 : 0;
    }
}
