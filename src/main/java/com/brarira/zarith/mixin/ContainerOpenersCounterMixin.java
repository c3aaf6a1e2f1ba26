/*
 * When vanilla counts who has a container open at a hosted position, the search box is moved to
 * where the group places that position in the world. Each entity is still tested against the
 * hosted position itself.
 */
package com.brarira.zarith.mixin;

import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.HostedBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Openers of a hosted container are searched around the container's position in the
 * world rather than around its hosted address.
 */
@Mixin(ContainerOpenersCounter.class)
public abstract class ContainerOpenersCounterMixin {

    @Shadow
    private double maxInteractionRange;

    @Shadow
    private boolean hasContainerOpen(Entity entity, BlockPos pos) {
        throw new AssertionError();
    }

    @Inject(method = "getEntitiesWithContainerOpen", at = @At("HEAD"), cancellable = true)
    private void zarith$hostedOpeners(Level level, BlockPos pos,
            CallbackInfoReturnable<List<ContainerUser>> cir) {
        if (!HostedBlocks.isHosted(pos)) {
            return;
        }
        List<ContainerUser> users = new ArrayList<>();
        // The result is set before the group lookup, so a hosted position whose group cannot be
        // found yields an empty list rather than a vanilla search around the hosted address.
        cir.setReturnValue(users);
        BlockGroupEntity group = HostedBlocks.group(level,
            pos.getX() + 0.5, pos.getZ() + 0.5);
        if (group == null) {
            return;
        }
        Vector3d at = HostedBlocks.toWorld(group,
            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new Vector3d());
        // A zero-size box at the world point, grown on each side by the interaction range plus 4;
        // with a range of 5 it spans 18 blocks per axis.
        AABB around = new AABB(at.x, at.y, at.z, at.x, at.y, at.z).inflate(maxInteractionRange + 4.0);
        for (Entity entity : level.getEntities((Entity) null, around,
                entity -> this.hasContainerOpen(entity, pos))) {
            users.add((ContainerUser) entity);
        }
    }
}
