// Stand-in for Minecraft's ARGB: colours packed as 0xAARRGGBB.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    /** Channel by channel product, each channel a share of 255. */
    public static int multiply(int a, int b) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) out |= (a >>> shift & 255) * (b >>> shift & 255) / 255 << shift;
        return out;
    }

    /** Opaque gray of the brightness (0-1). */
    public static int gray(float brightness) {
        int v = (int) (brightness * 255);
        return 0xFF000000 | v << 16 | v << 8 | v;
    }
}
