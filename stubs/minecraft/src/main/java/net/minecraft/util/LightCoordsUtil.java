// Stand-in for Minecraft's LightCoordsUtil: block and sky light (0-15) packed into one int, block << 4
// in the low half and sky << 4 in the high half.
package net.minecraft.util;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 15;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 15;
    }

    /** The brighter of each layer. */
    public static int max(int a, int b) {
        return pack(Math.max(block(a), block(b)), Math.max(sky(a), sky(b)));
    }

    /** The packed light at pos, as the level renderer gives it. */
    public static int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
        return LevelRenderer.getLightColor(level, level.getBlockState(pos), pos);
    }
}
