// Stand-in for Minecraft's EntityRenderer: extracts an entity's position and light into a render
// state, then submits it (nothing of its own: no shadow or name tag here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /**
     * Only the entity's bounding box against the view box decides here; Minecraft also checks
     * render distance and lets some entities skip culling.
     */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTicks) {
        return frustum.isVisible(entity.getBoundingBox());
    }

    public abstract S createRenderState();

    public void extractRenderState(T entity, S state, float partialTicks) {
        state.x = Mth.lerp(partialTicks, entity.xo, entity.getX());
        state.y = Mth.lerp(partialTicks, entity.yo, entity.getY());
        state.z = Mth.lerp(partialTicks, entity.zo, entity.getZ());
        BlockPos pos = entity.blockPosition();
        state.lightCoords = LightCoordsUtil.pack(entity.level().getBrightness(LightLayer.BLOCK, pos),
                getSkyLightLevel(entity, pos));
    }

    protected int getSkyLightLevel(T entity, BlockPos pos) {
        return entity.level().getBrightness(LightLayer.SKY, pos);
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
