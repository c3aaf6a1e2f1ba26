// Stand-in for Minecraft's ContainerOpenersCounter: counts the users near a container that have it open.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ContainerOpenersCounter {
    private int openCount;
    private double maxInteractionRange = 4.5;

    public int getOpenerCount() {
        return openCount;
    }

    /**
     * Only stores the new count; Minecraft's also calls its open, close and count-changed hooks
     * when the count changes.
     */
    public void recheckOpeners(Level level, BlockPos pos) {
        openCount = getEntitiesWithContainerOpen(level, pos).size();
    }

    private List<ContainerUser> getEntitiesWithContainerOpen(Level level, BlockPos pos) {
        List<ContainerUser> users = new ArrayList<>();
        AABB around = new AABB(pos).inflate(maxInteractionRange + 4.0);
        for (Entity entity : level.getEntities((Entity) null, around, entity -> hasContainerOpen(entity, pos))) {
            users.add((ContainerUser) entity);
        }
        return users;
    }

    private boolean hasContainerOpen(Entity entity, BlockPos pos) {
        return entity instanceof ContainerUser user && user.hasContainerOpen(this, pos);
    }
}
