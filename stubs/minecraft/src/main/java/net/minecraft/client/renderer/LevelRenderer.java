// Stand-in for Minecraft's level renderer: a frame of the client level's entities through their
// registered renderers into a recording collector, rain columns and splashes around the camera,
// and the packed light of a block.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

@SuppressWarnings({"rawtypes", "unchecked"})
public class LevelRenderer {
    /** Blocks from the camera that are in view. */
    private static final double VIEW = 64;
    /** Rain falls and splashes in the columns this far from the camera's, within ten blocks up or down. */
    private static final int RAIN_REACH = 1;
    private static final int RAIN_HEIGHT = 10;
    private final Minecraft minecraft;
    private final EntityRendererProvider.Context context;
    private final Map<EntityType<?>, EntityRenderer> renderers = new HashMap<>();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        context = new EntityRendererProvider.Context(new BlockModelResolver(minecraft.getModelManager()));
    }

    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        return LightCoordsUtil.pack(Math.max(level.getBrightness(LightLayer.BLOCK, pos), state.getLightEmission()),
                level.getBrightness(LightLayer.SKY, pos));
    }

    /** Extracts a render state for every entity in view, then submits each in a pose relative to the camera, then rain. */
    public void renderLevel(Camera camera, float partialTick, SubmitNodeCollector collector) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        Vec3 eye = camera.position();
        Frustum frustum = new Frustum(new AABB(eye, eye).inflate(VIEW));
        Map<Entity, EntityRenderState> states = new LinkedHashMap<>();
        for (Entity entity : level.entitiesForRendering()) {
            EntityRenderer renderer = renderers.computeIfAbsent(entity.getType(), type -> EntityRenderers.create(type, context));
            if (renderer == null || !renderer.shouldRender(entity, frustum, eye.x, eye.y, eye.z, partialTick)) continue;
            EntityRenderState state = renderer.createRenderState();
            renderer.extractRenderState(entity, state, partialTick);
            states.put(entity, state);
        }
        CameraRenderState cameraState = new CameraRenderState();
        states.forEach((entity, state) -> {
            PoseStack poseStack = new PoseStack();
            poseStack.translate((float) (state.x - eye.x), (float) (state.y - eye.y), (float) (state.z - eye.z));
            collector.entity = entity.getId();
            renderers.get(entity.getType()).submit(state, poseStack, collector, cameraState);
        });
        collector.entity = -1;
        if (level.getRainLevel(partialTick) > 0) renderSnowAndRain(level, eye, collector);
    }

    /** Rain falls in each column near the camera down to the column's height. */
    private void renderSnowAndRain(Level level, Vec3 eye, SubmitNodeCollector collector) {
        int x0 = Mth.floor(eye.x), y0 = Mth.floor(eye.y), z0 = Mth.floor(eye.z);
        for (int x = x0 - RAIN_REACH; x <= x0 + RAIN_REACH; x++) {
            for (int z = z0 - RAIN_REACH; z <= z0 + RAIN_REACH; z++) {
                int bottom = Math.max(level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), y0 - RAIN_HEIGHT);
                if (bottom < y0 + RAIN_HEIGHT) collector.submitRain(x, z, bottom, y0 + RAIN_HEIGHT);
            }
        }
    }

    /** While it rains, a splash on the surface of each column near the camera, unless that is far above or below it. */
    public void tickRain(Camera camera) {
        ClientLevel level = minecraft.level;
        if (level == null || level.getRainLevel(1) <= 0) return;
        LevelReader reader = level;
        BlockPos at = BlockPos.containing(camera.position());
        for (int dx = -RAIN_REACH; dx <= RAIN_REACH; dx++) {
            for (int dz = -RAIN_REACH; dz <= RAIN_REACH; dz++) {
                BlockPos top = reader.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, at.offset(dx, 0, dz));
                if (Math.abs(top.getY() - at.getY()) <= RAIN_HEIGHT) {
                    level.addParticle(ParticleTypes.RAIN, top.getX() + 0.5, top.getY(), top.getZ() + 0.5, 0, 0, 0);
                }
            }
        }
    }
}
