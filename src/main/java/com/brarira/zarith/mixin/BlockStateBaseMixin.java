/*
 * Hosted blocks and the world air cells that stand for them answer for each other: neighbor
 * changes are relayed in both directions, and redstone queries at such an air cell are answered by
 * the hosted block. Each hook asks WorldBridge for the snap at a position and maps it with
 * hostedOf. It cancels vanilla only when that mapping succeeds, so every other position keeps
 * vanilla behaviour.
 */
package com.brarira.zarith.mixin;

import com.brarira.zarith.group.HostedBlocks;
import com.brarira.zarith.group.WorldBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.redstone.Orientation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes neighbor updates and redstone queries between hosted blocks and the world
 * air cells that stand in for them.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateBaseMixin {

    /**
     * A neighbor change at a hosted position is forwarded to the world block beside
     * it; one at a world air cell standing for a hosted block is forwarded to that
     * hosted block.
     */
    @Inject(method = "handleNeighborChanged", at = @At("HEAD"), cancellable = true)
    private void zarith$neighborThrough(Level level, BlockPos pos, Block source,
            Orientation orientation,
            boolean movedByPiston, CallbackInfo ci) {
        // With no active bridge in this level nothing is relayed and vanilla handles the change.
        if (!WorldBridge.active(level)) {
            return;
        }
        if (HostedBlocks.isHosted(pos)) {
            BlockPos world = WorldBridge.worldBeside(level, pos);
            // A hosted position with no world block beside it falls back to vanilla handling.
            if (world == null) {
                return;
            }
            ci.cancel();
            WorldBridge.snapOf(level, pos);
            // The change is replayed on whatever state sits at the world position, with the
            // original source, the movedByPiston flag and a null orientation.
            level.getBlockState(world).handleNeighborChanged(level, world, source,
                    null, movedByPiston);
            return;
        }
        // Only an air state can stand for a hosted block; any other world block keeps its vanilla
        // handling.
        if (!this.isAir()) {
            return;
        }
        WorldBridge.Snap snap = WorldBridge.at(level, pos);
        BlockPos hosted = snap == null ? null : snap.hostedOf(pos);
        if (hosted == null) {
            return;
        }
        ci.cancel();
        level.getBlockState(hosted).handleNeighborChanged(level, hosted, source,
                null, movedByPiston);
    }

    /**
     * An air cell standing for a hosted block reports that block's signal, with the
     * direction turned into grid space.
     */
    @Inject(method = "getSignal", at = @At("HEAD"), cancellable = true)
    private void zarith$signalThrough(BlockGetter level, BlockPos pos,
            Direction direction,
            CallbackInfoReturnable<Integer> cir) {
        // Only a full Level can be asked for the snap; other BlockGetters, and air cells not
        // mapped to a hosted block, fall through to vanilla.
        if (!this.isAir() || !(level instanceof Level world)) {
            return;
        }
        WorldBridge.Snap snap = WorldBridge.at(world, pos);
        BlockPos hosted = snap == null ? null : snap.hostedOf(pos);
        if (hosted == null) {
            return;
        }
        // The queried direction is in world space, so it is turned into grid space before the
        // hosted block answers, and that answer becomes this air cell's signal.
        cir.setReturnValue(world.getBlockState(hosted)
                .getSignal(world, hosted, snap.dirToGrid(direction)));
    }

    @Inject(method = "getDirectSignal", at = @At("HEAD"), cancellable = true)
    private void zarith$directSignalThrough(BlockGetter level, BlockPos pos,
            Direction direction,
            CallbackInfoReturnable<Integer> cir) {
        // Same mapping as getSignal, answered with the hosted block's direct signal.
        if (!this.isAir() || !(level instanceof Level world)) {
            return;
        }
        WorldBridge.Snap snap = WorldBridge.at(world, pos);
        BlockPos hosted = snap == null ? null : snap.hostedOf(pos);
        if (hosted == null) {
            return;
        }
        cir.setReturnValue(world.getBlockState(hosted)
                .getDirectSignal(world, hosted, snap.dirToGrid(direction)));
    }

    /** An air cell standing for a hosted block conducts as that block does. */
    @Inject(method = "isRedstoneConductor", at = @At("HEAD"), cancellable = true)
    private void zarith$conductorThrough(BlockGetter level, BlockPos pos,
            CallbackInfoReturnable<Boolean> cir) {
        if (!this.isAir() || !(level instanceof Level world)) {
            return;
        }
        WorldBridge.Snap snap = WorldBridge.at(world, pos);
        BlockPos hosted = snap == null ? null : snap.hostedOf(pos);
        if (hosted == null) {
            return;
        }
        // No direction is involved here, so the hosted block is asked at its own position without
        // turning anything.
        cir.setReturnValue(world.getBlockState(hosted).isRedstoneConductor(world, hosted));
    }

    @Shadow
    public abstract boolean isAir();
}
