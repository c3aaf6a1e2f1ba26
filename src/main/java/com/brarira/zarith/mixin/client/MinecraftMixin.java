/*
 * Hooks the client's Minecraft class so that ZarithClient's tick start and end wrap each game
 * tick, and rider anchors update after it. ZarithClient also sees attack and use clicks first and
 * may take them in the game's place.
 */
package com.brarira.zarith.mixin.client;

import com.brarira.zarith.client.ZarithClient;
import com.brarira.zarith.group.RiderAnchors;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs Zarith's client tick around the game's, and lets it take the attack and use clicks
 * aimed at solids.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    @Inject(method = "tick", at = @At("HEAD"))
    private void zarith$tickStart(CallbackInfo ci) {
        ZarithClient.tickStart((Minecraft) (Object) this);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void zarith$tickEnd(CallbackInfo ci) {
        Minecraft mc = (Minecraft) (Object) this;
        ZarithClient.tickEnd(mc);
        // The local-player step runs only when a player exists, but clientTick is called
        // regardless, with level and player possibly null.
        if (mc.player != null) RiderAnchors.afterLocalPlayerTick(mc.player);
        RiderAnchors.clientTick(mc.level, mc.player);
    }

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void zarith$startAttack(CallbackInfoReturnable<Boolean> cir) {
        // When ZarithClient takes the attack, startAttack returns true at once and the game's own
        // attack code is skipped.
        if (ZarithClient.startAttack((Minecraft) (Object) this)) cir.setReturnValue(true);
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void zarith$startUseItem(CallbackInfo ci) {
        // Cancelling skips the game's own item use for that click.
        if (ZarithClient.startUseItem((Minecraft) (Object) this)) ci.cancel();
    }
}
