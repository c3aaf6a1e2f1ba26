// Stand-in for NeoForge's Dist: which side the game runs, handed by the host to the @Mod constructor.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
