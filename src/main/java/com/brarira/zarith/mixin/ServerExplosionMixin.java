/*
 * Hands every server explosion to BlockGroupEntity.onExplosion as explode begins, passing the
 * blast's level, centre, radius and fire flag. It reads these from the explosion's own private
 * fields through the shadows below.
 */
package com.brarira.zarith.mixin;

import com.brarira.zarith.group.BlockGroupEntity;

import net.minecraft.server.level.ServerExplosion;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each explosion to the block groups in its reach, which ignore explosions themselves.
 */
@Mixin(ServerExplosion.class)
public abstract class ServerExplosionMixin {

    @Shadow
    @Final
    private ServerLevel level;

    @Shadow
    @Final
    private Vec3 center;

    @Shadow
    @Final
    private float radius;

    @Shadow
    @Final
    private boolean fire;

    /**
     * This is a HEAD injection that never cancels, so the block groups get the blast first and
     * then the game's own explosion runs as usual.
     */
    @Inject(method = "explode", at = @At("HEAD"))
    private void zarith$blastGroups(CallbackInfo ci) {
        BlockGroupEntity.onExplosion(level, center, radius, fire);
    }
}
