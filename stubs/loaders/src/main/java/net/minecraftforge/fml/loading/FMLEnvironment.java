// Stand-in for Forge's FML environment: the side the game runs, set by the host before it constructs the mod.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
