// Stand-in for Minecraft's LevelLightEngine: a level's light, read here through
// BlockAndTintGetter.getBrightness.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
