/*
 * On the client only, after each tick RiderAnchors places a living entity relative to the group it
 * stands on, and the walk animation is driven by the distance RiderAnchors reports instead of
 * vanilla movement.
 */
package com.brarira.zarith.mixin;

import com.brarira.zarith.group.RiderAnchors;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On the client, places living entities standing on a group after their tick and
 * drives their walk animation from the distance walked on it.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    @Shadow
    protected abstract void updateWalkAnimation(float dist);

    @Inject(method = "tick", at = @At("TAIL"))
    private void zarith$standOnGroup(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self.level().isClientSide()) {
            // Runs at the tail so the placement comes after vanilla movement for this tick.
            RiderAnchors.place(self);
        }
    }

    /**
     * Uses the distance walked relative to the group when there is one; a negative
     * distance leaves the vanilla animation in place.
     */
    @Inject(method = "calculateEntityAnimation", at = @At("HEAD"), cancellable = true)
    private void zarith$walkOnGroup(boolean delta, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!self.level().isClientSide()) {
            return;
        }
        float walked = RiderAnchors.walkDistance(self, delta);
        // A negative distance leaves vanilla to calculate the animation; zero or more feeds
        // updateWalkAnimation and cancels the vanilla calculation.
        if (walked < 0.0F) {
            return;
        }
        this.updateWalkAnimation(walked);
        ci.cancel();
    }

}
