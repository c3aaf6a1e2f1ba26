/*
 * A diode's side inputs are read the vanilla way first, and only a zero reading in a real Level is
 * retried against the hosted block that the world position stands for.
 */
package com.brarira.zarith.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brarira.zarith.group.WorldBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.DiodeBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A diode's side input that reads nothing from the world is read again from the
 * hosted block standing at that position, if there is one.
 */
@Mixin(DiodeBlock.class)
public abstract class DiodeBlockMixin {

    @WrapOperation(method = "getAlternateSignal", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/SignalGetter;getControlInputSignal"
                    + "(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;Z)I"))
    private int zarith$sideThrough(SignalGetter level, BlockPos pos, Direction direction,
            boolean skipTransparent, Operation<Integer> original) {
        int signal = original.call(level, pos, direction, skipTransparent);
        // A nonzero vanilla reading is kept as is, so the hosted block can only supply a signal
        // where the world gave none.
        if (signal != 0 || !(level instanceof Level world)) {
            return signal;
        }
        // Ask the hosted block with the direction turned into grid space.
        BlockPos hosted = WorldBridge.hostedAt(world, pos);
        // No hosted block at that position leaves the zero reading.
        if (hosted == null) {
            return signal;
        }
        // The hosted read keeps the caller's skipTransparent flag, and its value replaces the
        // zero.
        return world.getControlInputSignal(hosted,
                WorldBridge.at(world, pos).dirToGrid(direction), skipTransparent);
    }
}
