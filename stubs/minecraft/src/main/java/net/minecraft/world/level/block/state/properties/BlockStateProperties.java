// Stand-in for Minecraft's BlockStateProperties: the shared block state properties the stand-in's blocks use.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final Property<Boolean> LIT = Property.bool("lit");
    public static final Property<Boolean> POWERED = Property.bool("powered");
    public static final Property<Direction.Axis> AXIS = Property.of("axis", Direction.Axis.values());
    public static final Property<Direction> HORIZONTAL_FACING =
            Property.of("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    private BlockStateProperties() {
    }
}
