// Stand-in for Minecraft's FireBlock: fire with per-block ignite and burn odds. A fire ticks every
// 30-39 ticks: rain or no support puts it out, and it burns flammable neighbours (they may catch fire).
package net.minecraft.world.level.block;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends BaseFireBlock {
    private final Object2IntMap<Block> igniteOdds = new Object2IntOpenHashMap<>();
    private final Object2IntMap<Block> burnOdds = new Object2IntOpenHashMap<>();

    /** Fire clings to the sides (and the underside) of burnable blocks beside and above it. */
    public FireBlock(Properties properties) {
        super(properties, PipeBlock.PROPERTY_BY_DIRECTION.get(Direction.NORTH), PipeBlock.PROPERTY_BY_DIRECTION.get(Direction.EAST),
                PipeBlock.PROPERTY_BY_DIRECTION.get(Direction.SOUTH), PipeBlock.PROPERTY_BY_DIRECTION.get(Direction.WEST),
                PipeBlock.PROPERTY_BY_DIRECTION.get(Direction.UP));
    }

    public void setFlammable(Block block, int ignite, int burn) {
        igniteOdds.put(block, ignite);
        burnOdds.put(block, burn);
    }

    private int getBurnOdds(BlockState state) {
        return burnOdds.getInt(state.getBlock());
    }

    private int getIgniteOdds(BlockState state) {
        return igniteOdds.getInt(state.getBlock());
    }

    /** Fire stays on a full block's top or beside something that can catch fire. */
    public boolean canSurvive(BlockGetter level, BlockPos pos) {
        if (level.getBlockState(pos.below()).isCollisionShapeFullBlock(level, pos.below())) return true;
        for (Direction d : Direction.values()) {
            if (getIgniteOdds(level.getBlockState(pos.relative(d))) > 0) return true;
        }
        return false;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean movedByPiston) {
        level.scheduleTick(pos, this, 30 + level.getRandom().nextInt(10));
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.isRainingAt(pos) || !canSurvive(level, pos)) {
            level.removeBlock(pos, false);
            return;
        }
        boolean fuel = false;
        for (Direction d : Direction.values()) {
            BlockPos next = pos.relative(d);
            int odds = getBurnOdds(level.getBlockState(next));
            fuel |= odds > 0;
            if (random.nextInt(d.getAxis() == Direction.Axis.Y ? 250 : 300) < odds) {
                level.setBlock(next, random.nextInt(2) == 0 ? defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), UPDATE_ALL);
            }
        }
        if (!fuel && random.nextInt(4) == 0) {
            level.removeBlock(pos, false);
        } else {
            level.scheduleTick(pos, this, 30 + random.nextInt(10));
        }
    }
}
