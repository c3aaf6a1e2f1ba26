// Stand-in for Minecraft's WeatheringCopper: copper blocks and the less oxidised block an axe scrapes them to.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.state.BlockState;

public interface WeatheringCopper {
    static Optional<BlockState> getPrevious(BlockState state) {
        Block previous = Map.of(Blocks.EXPOSED_COPPER, Blocks.COPPER_BLOCK).get(state.getBlock());
        return Optional.ofNullable(previous).map(block -> block.withPropertiesOf(state));
    }
}
