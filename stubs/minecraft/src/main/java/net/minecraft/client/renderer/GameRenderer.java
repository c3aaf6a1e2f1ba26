// Stand-in for Minecraft's game renderer: the main camera, picking what the crosshair aims at
// (the level's block clip, then pickable entities by their boxes) and a frame through the level renderer.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public void tick() {
        mainCamera.setup(minecraft.getCameraEntity(), 1);
        minecraft.levelRenderer.tickRain(mainCamera);
    }

    /** Sets the hit result and the picked entity: the nearest block or entity along the view within reach. */
    public void pick(float partialTick) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null) return;
        double reach = minecraft.player.blockInteractionRange();
        Vec3 eye = camera.getEyePosition(partialTick);
        Vec3 look = camera.getViewVector(partialTick);
        Vec3 end = eye.add(look.scale(reach));
        HitResult hit = minecraft.level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
        Entity picked = null;
        double best = eye.distanceTo(hit.getLocation());
        for (Entity entity : minecraft.level.getEntities(camera, new AABB(eye, end).inflate(1), Entity::isPickable)) {
            Vec3 at = entity.getBoundingBox().clip(eye, end).orElse(null);
            if (at != null && eye.distanceTo(at) < best) {
                best = eye.distanceTo(at);
                picked = entity;
                hit = new EntityHitResult(entity, at);
            }
        }
        minecraft.hitResult = hit;
        minecraft.crosshairPickEntity = picked;
    }

    /** One frame: the camera, picking, then the level renderer submits into the collector. */
    public void render(float partialTick, SubmitNodeCollector collector) {
        mainCamera.setup(minecraft.getCameraEntity(), partialTick);
        pick(partialTick);
        minecraft.levelRenderer.renderLevel(mainCamera, partialTick, collector);
    }
}
