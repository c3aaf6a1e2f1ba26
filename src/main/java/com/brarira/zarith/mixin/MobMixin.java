package com.brarira.zarith.mixin;

import com.brarira.zarith.physics.SolidHops;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a mob hop onto the solids in its way just before its move control runs.
 */
@Mixin(Mob.class)
public abstract class MobMixin {

    @Inject(method = "serverAiStep", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/ai/control/MoveControl;tick()V"))
    private void zarith$hopOntoSolids(CallbackInfo ci) {
        SolidHops.beforeMove((Mob) (Object) this);
    }
}
