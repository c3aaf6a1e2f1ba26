// Stand-in for Minecraft's Rotation: quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    private static final Direction[] AROUND = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** The direction turned clockwise (seen from above) by this rotation; UP and DOWN stay. */
    public Direction rotate(Direction direction) {
        for (int i = 0; i < 4; i++) {
            if (AROUND[i] == direction) return AROUND[(i + ordinal()) % 4];
        }
        return direction;
    }
}
