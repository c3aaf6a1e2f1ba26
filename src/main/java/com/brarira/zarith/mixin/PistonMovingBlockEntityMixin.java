/*
 * Cancels vanilla piston entity pushing and sticky-carrying at their start whenever HostedBlocks
 * reports the moving block's position as hosted, so blocks belonging to a group never shove
 * entities. One static handler serves both targets, which works only because both vanilla methods
 * share this parameter list.
 */
package com.brarira.zarith.mixin;

import com.brarira.zarith.group.HostedBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PistonMovingBlockEntity.class)
public abstract class PistonMovingBlockEntityMixin {
    @Inject(method = {"moveCollidedEntities", "moveStuckEntities"}, at = @At("HEAD"), cancellable = true)
    private static void zarith$notOnGroups(Level level, BlockPos pos, float progress,
                                           PistonMovingBlockEntity piston, CallbackInfo ci) {
        if (HostedBlocks.isHosted(pos)) {
            ci.cancel();
        }
    }
}
