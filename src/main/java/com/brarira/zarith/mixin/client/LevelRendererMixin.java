package com.brarira.zarith.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brarira.zarith.api.SolidCover;
import com.brarira.zarith.client.SolidShade;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes the renderer's lighting and rain respect solids reported by
 *  {@link SolidCover} and {@link SolidShade}. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

	/** Sky light of a block is lowered to the value {@link SolidShade} gives
	 *  for its position; block light is left as it is. */
	@Inject(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I", at = @At("RETURN"), cancellable = true)
	private static void zarith$shadeUnderSolids(BlockAndTintGetter getter, BlockState state, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
		int packed = cir.getReturnValueI();
		int sky = LightCoordsUtil.sky(packed);
		int shaded = SolidShade.sky(pos, sky);
		if (shaded < sky) {
			cir.setReturnValue(LightCoordsUtil.pack(LightCoordsUtil.block(packed), shaded));
		}
	}

	/** Rain and snow are drawn down to the height {@link SolidCover} reports
	 *  for the column instead of the vanilla heightmap alone. */
	@WrapOperation(method = "renderSnowAndRain", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"))
	private int zarith$rainStopsOnSolids(Level level, Heightmap.Types type, int x, int z, Operation<Integer> original) {
		return SolidCover.rainHeight(level, x, z, original.call(level, type, x, z));
	}

	/** When a solid sits at or above the surface block, the rain splash
	 *  position is moved above the top of the world so nothing splashes
	 *  underneath it. */
	@WrapOperation(method = "tickRain", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelReader;getHeightmapPos(Lnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;"))
	private BlockPos zarith$noSplashUnderSolids(LevelReader reader, Heightmap.Types type, BlockPos pos, Operation<BlockPos> original) {
		BlockPos top = original.call(reader, type, pos);
		if ((Object) reader instanceof Level level) {
			double solid = SolidCover.top(level, top.getX(), top.getZ());
			if (!Double.isNaN(solid) && solid >= top.getY()) {
				return top.atY(level.getMaxY() + 64);
			}
		}
		return top;
	}
}
