// Stand-in for Minecraft: block states to NBT ({Name, Properties}) and back, unknown blocks as air.
package net.minecraft.nbt;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static CompoundTag writeBlockState(BlockState state) {
        return (CompoundTag) BlockState.CODEC.encode(state);
    }

    /** The state tag names; its block is looked up in blocks, whose default (air) answers unknown ones. */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        return BlockState.CODEC.decode(tag).orElseGet(() -> blocks.getValue(null).defaultBlockState());
    }
}
