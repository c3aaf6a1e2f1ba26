package com.brarira.zarith.mixin;

import com.brarira.zarith.api.SolidCollision;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * An entity near a solid does not count as having no blocks around it, so
 * standing on a solid is not judged as flying.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerMixin {

    @Inject(method = "noBlocksAround", at = @At("RETURN"), cancellable = true)
    private void zarith$solidsCount(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ() && SolidCollision.nearSolid(entity)) {
            cir.setReturnValue(false);
        }
    }
}
