// Stand-in for Minecraft's LevelReader: blocks and light, with the height of each column.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    /** The lowest y above every block of the column that the heightmap counts. */
    int getHeight(Heightmap.Types type, int x, int z);

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return pos.atY(getHeight(type, pos.getX(), pos.getZ()));
    }
}
