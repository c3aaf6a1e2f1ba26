package com.brarira.zarith.mixin.client;

import com.brarira.zarith.client.SolidShade;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shades rendered entities under solids through the sky light lookup. Only
 * ever darkens; a brighter value from {@link SolidShade} is ignored.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {

    @Inject(method = "getSkyLightLevel", at = @At("RETURN"), cancellable = true)
    private void zarith$shadeUnderSolids(Entity entity, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        int sky = cir.getReturnValueI();
        int shaded = SolidShade.sky(pos, sky);
        if (shaded < sky) {
            cir.setReturnValue(shaded);
        }
    }
}
