// Stand-in for Minecraft's LevelData: a level's clock and weather.
package net.minecraft.world.level.storage;

public interface LevelData {
    long getGameTime();

    boolean isRaining();
}
