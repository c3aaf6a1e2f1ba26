// Stand-in for Minecraft's LocalPlayer: the player this client controls, walking by the movement keys.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** The walking input (left and forward positive) and jumping from the movement keys, then the step. */
    @Override
    public void aiStep() {
        Options keys = Minecraft.getInstance().options;
        zza = (keys.keyUp.isDown() ? 1 : 0) - (keys.keyDown.isDown() ? 1 : 0);
        xxa = (keys.keyLeft.isDown() ? 1 : 0) - (keys.keyRight.isDown() ? 1 : 0);
        setJumping(keys.keyJump.isDown());
        super.aiStep();
    }
}
