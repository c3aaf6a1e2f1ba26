// Stand-in for Minecraft's BlockStateModel: a block state's model parts and material flags
// (bit 1: drawn outside the solid layer).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

public record BlockStateModel(List<BlockStateModelPart> parts, int flags) {
    public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        out.addAll(parts);
    }

    public boolean hasMaterialFlag(int flag) {
        return (flags & flag) != 0;
    }
}
