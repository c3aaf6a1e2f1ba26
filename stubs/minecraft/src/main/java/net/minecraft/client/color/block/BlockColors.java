// Stand-in for Minecraft's BlockColors: no block is tinted here (every quad's tint index is -1).
package net.minecraft.client.color.block;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public List<BlockTintSource> getTintSources(BlockState state) {
        return List.of();
    }
}
