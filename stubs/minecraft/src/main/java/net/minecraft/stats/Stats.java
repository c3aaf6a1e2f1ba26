// Stand-in for Minecraft: the statistic types the mod awards.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class Stats {
    public static final StatType<Block> BLOCK_MINED = new StatType<>(Identifier.withDefaultNamespace("mined"));

    private Stats() {
    }
}
