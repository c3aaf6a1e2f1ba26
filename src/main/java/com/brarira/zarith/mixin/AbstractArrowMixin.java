/*
 * Hooks the arrow tick so arrows can strike Zarith solids, lodge in them and drop when nothing
 * supports them. The holder field ties an arrow to a BlockGroupEntity, and while that entity
 * exists the head hook leaves the arrow alone. Pin and release let outside code freeze or free the
 * arrow through StuckArrow.
 */
package com.brarira.zarith.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brarira.zarith.api.SolidCover;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.physics.StuckArrow;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets arrows hit Zarith solids, stick in them while a holder pins them, and
 * fall once nothing is left to hold them.
 */
@Mixin(AbstractArrow.class)
public abstract class AbstractArrowMixin implements StuckArrow {

    @Shadow
    protected int inGroundTime;

    /**
     * The block state the arrow recorded on its last block hit.
     */
    @Shadow
    private BlockState lastState;

    @Shadow
    protected abstract boolean isInGround();

    @Shadow
    protected abstract void setInGround(boolean inGround);

    /**
     * Calls resolve to AbstractArrow's own startFalling, which the tick hook uses to drop an arrow
     * lodged in open air.
     */
    @Shadow
    private void startFalling() {
        throw new AssertionError();
    }

    /**
     * Set through zarith$setHolder, and cleared by release or once the holder is removed.
     */
    @Unique
    private BlockGroupEntity zarith$holder;

    @Override
    public BlockGroupEntity zarith$holder() {
        return zarith$holder;
    }

    @Override
    public void zarith$setHolder(BlockGroupEntity holder) {
        this.zarith$holder = holder;
    }

    @Override
    public boolean zarith$inGround() {
        return this.isInGround();
    }

    @Override
    public void zarith$pin() {
        this.setInGround(true);
        ((AbstractArrow) (Object) this).setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public void zarith$release(Vec3 motion) {
        // Clearing the holder first lets the tick hook run its own checks next tick instead of
        // returning early.
        this.zarith$holder = null;
        this.setInGround(false);
        this.inGroundTime = 0;
        ((AbstractArrow) (Object) this).setDeltaMovement(motion);
    }

    /**
     * Solids are not part of the vanilla block raycast; let SolidCover adjust
     * the tick's clip result so arrows can hit them.
     */
    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;clipIncludingBorder(Lnet/minecraft/world/level/ClipContext;)Lnet/minecraft/world/phys/BlockHitResult;"))
    private BlockHitResult zarith$hitSolids(Level level, ClipContext context, Operation<BlockHitResult> original) {
        // The vanilla clip still runs, and SolidCover.clip receives the same segment plus that
        // result; whatever it returns replaces it.
        return SolidCover.clip(level, context.getFrom(), context.getTo(), original.call(level, context));
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void zarith$stickInSolids(CallbackInfo ci) {
        AbstractArrow self = (AbstractArrow) (Object) this;
        // Returning here ends only this hook, and the vanilla tick still runs afterwards.
        if (this.zarith$holder != null) {
            // While its holder exists, the holder manages the pinned arrow.
            if (this.zarith$holder.isRemoved()) {
                this.zarith$holder = null;
            } else {
                return;
            }
        }
        // Only server-side arrows that vanilla marks in ground with physics on are checked, and
        // only when the recorded state is air, meaning the arrow lodged where no block stands.
        if (self.level().isClientSide()
                || !this.isInGround()
                || self.noPhysics
                || this.lastState == null
                || !this.lastState.isAir()) {
            return;
        }
        BlockGroupEntity block = BlockGroupEntity.stuckIn(self);
        // When stuckIn yields a group entity, that entity takes the arrow through attachArrow and
        // the fall check is skipped.
        if (block != null) {
            block.attachArrow(self);
            return;
        }
        // Lodged in air with no solid around it: fall instead of floating.
        if (self.level().getBlockState(self.blockPosition()).isAir()
                && !SolidCover.overlaps(self.level(), self.getBoundingBox().inflate(0.06))) {
            // The bounding box grows by 0.06 on every side, so a 0.5-wide box becomes 0.62 wide,
            // and a solid just touching it still counts as support.
            this.startFalling();
        }
    }
}
