// Stand-in for Minecraft's CardinalLighting: how bright a face is drawn, by the way it faces.
package net.minecraft.world.level;

import net.minecraft.core.Direction;

public record CardinalLighting(float down, float up, float northSouth, float eastWest) {
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5F, 1, 0.8F, 0.6F);

    public float byFace(Direction face) {
        return switch (face) {
            case DOWN -> down;
            case UP -> up;
            case NORTH, SOUTH -> northSouth;
            default -> eastWest;
        };
    }
}
