// Stand-in for Minecraft's Camera: the eye position of the entity it follows.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    public void setup(Entity entity, float partialTick) {
        if (entity != null) position = entity.getEyePosition(partialTick);
    }
}
