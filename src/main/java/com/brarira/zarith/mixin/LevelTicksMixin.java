/*
 * Scheduled ticks at hosted positions never reach the level's own tick lists. They are stored in
 * the owning group's block entity container, moved to the matching world position, or dropped when
 * no server group owns them.
 */
package com.brarira.zarith.mixin;

import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.HostedBlocks;
import com.brarira.zarith.group.WorldBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ticks at hosted positions are kept by their group instead of the level.
 */
@Mixin(LevelTicks.class)
public abstract class LevelTicksMixin<T> {

    @Shadow
    public abstract void schedule(ScheduledTick<T> tick);

    /**
     * A hosted position outside the group's cells is rescheduled at its world
     * position; otherwise the group keeps the tick.
     */
    @Inject(method = "schedule", at = @At("HEAD"), cancellable = true)
    private void zarith$hostedSchedule(ScheduledTick<T> tick, CallbackInfo ci) {
        if (!HostedBlocks.isHosted(tick.pos())) {
            return;
        }
        // Cancelled before the group lookup, so a hosted tick with no server group is dropped.
        ci.cancel();
        BlockGroupEntity group = HostedBlocks.serverGroup(tick.pos());
        if (group == null) {
            return;
        }
        WorldBridge.Snap snap = group.snap();
        // A position outside the group's cells, with a snap available, is rescheduled through
        // schedule at its world position, keeping trigger tick, priority and sub-tick order;
        // without a snap the tick stays with the group.
        if (snap != null && HostedBlocks.cell(group, tick.pos()) == -1) {
            schedule(new ScheduledTick<>(tick.type(), snap.worldOf(tick.pos()),
                    tick.triggerTick(), tick.priority(), tick.subTickOrder()));
            return;
        }
        group.blockEntities().schedule(tick);
    }

    @Inject(method = "hasScheduledTick", at = @At("HEAD"), cancellable = true)
    private void zarith$hostedHas(BlockPos pos, T type, CallbackInfoReturnable<Boolean> cir) {
        if (!HostedBlocks.isHosted(pos)) {
            return;
        }
        BlockGroupEntity group = HostedBlocks.serverGroup(pos);
        // A missing group reports no scheduled tick.
        cir.setReturnValue(group != null && group.blockEntities().hasScheduled(pos, type));
    }

    @Inject(method = "willTickThisTick", at = @At("HEAD"), cancellable = true)
    private void zarith$hostedWillTick(BlockPos pos, T type, CallbackInfoReturnable<Boolean> cir) {
        // Hosted positions always report false here, whether or not their group holds a tick.
        if (HostedBlocks.isHosted(pos)) {
            cir.setReturnValue(false);
        }
    }
}
