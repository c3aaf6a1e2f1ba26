// Stand-in for Minecraft's redstone Orientation: the front and up of a neighbour update.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

public record Orientation(Direction front, Direction up) {
}
