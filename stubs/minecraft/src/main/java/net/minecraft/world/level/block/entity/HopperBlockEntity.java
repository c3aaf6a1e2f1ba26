// Stand-in for Minecraft's HopperBlockEntity, as far as the mod calls it: finding the container at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

public final class HopperBlockEntity {
    private HopperBlockEntity() {
    }

    /** The block entity at pos when it is a container, else null. */
    public static Container getContainerAt(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof Container container ? container : null;
    }
}
