// Stand-in for Forge's Dist: which side the game runs (FMLEnvironment.dist).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
