// Stand-in for Minecraft's client: the local player and client level a host sets, options and key
// mappings, the HUD, what the crosshair aims at, models and sounds, and the client tick.
package net.minecraft.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final SoundManager soundManager = new SoundManager();
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** No pause screen in the stand-in. */
    public boolean isPaused() {
        return false;
    }

    public Entity getCameraEntity() {
        return player;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** One client tick: what the crosshair aims at, the attack and use clicks, the camera and rain, then the level's entities. */
    public void tick() {
        gameRenderer.pick(1);
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
        gameRenderer.tick();
        if (level != null) level.tickEntities();
    }

    /** Attack click: swings at what the crosshair aims at; true when it aims at something. */
    public boolean startAttack() {
        if (player == null || hitResult == null || hitResult.getType() == HitResult.Type.MISS) return false;
        player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        return true;
    }

    /** Use click: swings the main hand at what the crosshair aims at. */
    public void startUseItem() {
        if (player != null && hitResult != null && hitResult.getType() != HitResult.Type.MISS) {
            player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        }
    }
}
