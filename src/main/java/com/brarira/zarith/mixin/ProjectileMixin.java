package com.brarira.zarith.mixin;

import com.brarira.zarith.api.SolidCover;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A block hit that lands in air but on a solid is handled as a plain hit
 * without deflection.
 */
@Mixin(Projectile.class)
public abstract class ProjectileMixin {

    @Shadow
    protected abstract void onHit(HitResult hitResult);

    @Inject(method = "hitTargetOrDeflectSelf", at = @At("HEAD"), cancellable = true)
    private void zarith$hitSolids(HitResult hitResult, CallbackInfoReturnable<ProjectileDeflection> cir) {
        if (!(hitResult instanceof BlockHitResult hit)
                || hit.getType() == HitResult.Type.MISS
                || hit.isWorldBorderHit()) {
            return;
        }
        Projectile self = (Projectile) (Object) this;
        // Hits on real blocks stay vanilla.
        if (!self.level().getBlockState(hit.getBlockPos()).isAir()) {
            return;
        }
        // Only take over when a solid is actually at the hit location.
        Vec3 at = hit.getLocation();
        if (!SolidCover.overlaps(self.level(), new AABB(at, at).inflate(0.02))) {
            return;
        }
        this.onHit(hitResult);
        cir.setReturnValue(ProjectileDeflection.NONE);
    }
}
