// Stand-in for Minecraft's sound manager: a played sound becomes a line in the client level's effect sink.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            level.effects.accept(String.format("sound %s %.2f %.2f %.2f", sound.sound().location(), sound.x(),
                    sound.y(), sound.z()));
        }
    }
}
