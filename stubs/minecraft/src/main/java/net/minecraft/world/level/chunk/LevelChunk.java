// Stand-in for Minecraft's LevelChunk: a 16-wide column of a level, reading the level's blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;

    public LevelChunk(Level level) {
        this.level = level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}
