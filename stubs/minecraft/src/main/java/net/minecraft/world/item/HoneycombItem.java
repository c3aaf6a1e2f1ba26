// Stand-in for Minecraft's HoneycombItem: the table of waxed blocks and what they are unwaxed.
package net.minecraft.world.item;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class HoneycombItem {
    public static final Supplier<Map<Block, Block>> WAX_OFF_BY_BLOCK =
            () -> Map.of(Blocks.WAXED_COPPER_BLOCK, Blocks.COPPER_BLOCK);

    private HoneycombItem() {
    }
}
