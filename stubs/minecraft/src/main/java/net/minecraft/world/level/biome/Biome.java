// Stand-in for Minecraft's Biome: one biome everywhere, where rain falls as rain.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    public static final Biome PLAINS = new Biome();

    private Biome() {
    }

    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        return Precipitation.RAIN;
    }

    public enum Precipitation { NONE, RAIN, SNOW }
}
