// Stand-in for Minecraft's BlockEntityType: a kind of block entity, its id and the blocks that may hold it.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<PistonMovingBlockEntity> PISTON =
            new BlockEntityType<>("minecraft:piston", Blocks.MOVING_PISTON);
    private final String id;
    private final Set<Block> blocks;

    public BlockEntityType(String id, Block... blocks) {
        this.id = id;
        this.blocks = Set.of(blocks);
    }

    public boolean isValid(BlockState state) {
        return blocks.contains(state.getBlock());
    }

    @Override
    public String toString() {
        return id;
    }
}
