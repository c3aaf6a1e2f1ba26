/*
 * Routes entity movement collision through SolidCollision at two levels. The static box-collide
 * hook lets SolidCollision supply a whole clipped movement. Collide itself is bracketed: beginMove
 * runs at its start, then afterCollide runs at its return with both the requested and the
 * vanilla-resolved movement.
 */
package com.brarira.zarith.mixin;

import com.brarira.zarith.api.SolidCollision;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entity collision against Zarith solids: when SolidCollision computes a
 * clipped movement, it replaces the vanilla result; otherwise vanilla runs
 * untouched.
 */
@Mixin(Entity.class)
public abstract class EntityCollisionMixin {

    @Inject(method = "collideBoundingBox(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Lnet/minecraft/world/level/Level;Ljava/util/List;)Lnet/minecraft/world/phys/Vec3;",
            at = @At("HEAD"),
            cancellable = true)
    private static void zarith$collideWithSolids(
            Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes, CallbackInfoReturnable<Vec3> cir) {
        // A null result lets vanilla collision run; any other value becomes the return value and
        // vanilla is skipped.
        Vec3 clipped = SolidCollision.collide(entity, movement, box, level, shapes);
        if (clipped != null) {
            cir.setReturnValue(clipped);
        }
    }

    /**
     * Marks the start of a collide pass; afterCollide may then adjust the
     * final movement for slopes.
     */
    @Inject(method = "collide", at = @At("HEAD"))
    private void zarith$beginMove(Vec3 movement, CallbackInfoReturnable<Vec3> cir) {
        // Runs at the head of every collide call, before afterCollide at its return.
        SolidCollision.beginMove();
    }

    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void zarith$slopes(Vec3 movement, CallbackInfoReturnable<Vec3> cir) {
        // Receives the vanilla-resolved movement from the return value; null keeps it unchanged.
        Vec3 slid = SolidCollision.afterCollide((Entity) (Object) this, movement, cir.getReturnValue());
        if (slid != null) {
            cir.setReturnValue(slid);
        }
    }
}
