package com.brarira.zarith.mixin.client;

import com.brarira.zarith.client.SolidShade;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caps shade brightness at 0.2 where a solid occupies the position. Only ever
 * darkens; every other position keeps the vanilla value.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class ShadeBrightnessMixin {

    @Inject(method = "getShadeBrightness", at = @At("RETURN"), cancellable = true)
    private void zarith$shadeBesideSolids(BlockGetter level, BlockPos pos, CallbackInfoReturnable<Float> cir) {
        if (cir.getReturnValueF() > 0.2f && SolidShade.occupied(pos)) {
            cir.setReturnValue(0.2f);
        }
    }
}
