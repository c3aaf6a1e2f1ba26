// Stand-in for Minecraft's EnvironmentAttributeSystem: a level's environment attributes by position;
// the stand-in's level has no biomes or dimensions that change them, so each is its default.
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;

public class EnvironmentAttributeSystem {
    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
        return attribute.defaultValue();
    }
}
