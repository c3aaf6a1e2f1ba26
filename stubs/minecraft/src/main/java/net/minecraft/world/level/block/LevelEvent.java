// Stand-in for Minecraft's LevelEvent: ids of level events (sounds and particles shown to clients).
package net.minecraft.world.level.block;

public final class LevelEvent {
    public static final int SOUND_EXTINGUISH_FIRE = 1009;
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {
    }
}
