package com.brarira.zarith.mixin.client;

import com.brarira.zarith.client.ZarithClient;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class GameRendererMixin {

	@Inject(method = "method_3190", at = @At("TAIL"))
	private void zarith$pickPhysicsBlocks(float partialTick, CallbackInfo ci) {
		ZarithClient.pick(partialTick);
	}
}
