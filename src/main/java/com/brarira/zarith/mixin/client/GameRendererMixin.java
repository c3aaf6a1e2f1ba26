/*
 * Appends a client-side step to the game renderer's pick routine, passing along the same partial
 * tick.
 */
package com.brarira.zarith.mixin.client;

import com.brarira.zarith.client.ZarithClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

	/**
	 * TAIL injects before the method's final return, so ZarithClient.pick runs after vanilla
	 * picking.
	 */
	@Inject(method = "pick", at = @At("TAIL"))
	private void zarith$pickPhysicsBlocks(float partialTick, CallbackInfo ci) {
		ZarithClient.pick(partialTick);
	}
}
