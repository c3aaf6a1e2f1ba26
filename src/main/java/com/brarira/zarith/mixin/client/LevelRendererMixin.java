package com.brarira.zarith.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brarira.zarith.api.SolidCover;
import com.brarira.zarith.client.SolidShade;

import net.minecraft.class_1920;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_4538;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes the renderer's lighting and rain respect solids reported by
 *  {@link SolidCover} and {@link SolidShade}. */
@Mixin(class_761.class)
public abstract class LevelRendererMixin {

	/** Sky light of a block is lowered to the value {@link SolidShade} gives
	 *  for its position; block light is left as it is. */
	@Inject(method = "method_23793(Lnet/minecraft/class_1920;Lnet/minecraft/class_2680;Lnet/minecraft/class_2338;)I", at = @At("RETURN"), cancellable = true)
	private static void zarith$shadeUnderSolids(class_1920 getter, class_2680 state, class_2338 pos, CallbackInfoReturnable<Integer> cir) {
		int packed = cir.getReturnValueI();
		int sky = class_765.method_24187(packed);
		int shaded = SolidShade.sky(pos, sky);
		if (shaded < sky) {
			cir.setReturnValue(class_765.method_23687(class_765.method_24186(packed), shaded));
		}
	}

	/** Rain and snow are drawn down to the height {@link SolidCover} reports
	 *  for the column instead of the vanilla heightmap alone. */
	@WrapOperation(method = "method_22714", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1937;method_8624(Lnet/minecraft/class_2902$class_2903;II)I"))
	private int zarith$rainStopsOnSolids(class_1937 level, class_2902.class_2903 type, int x, int z, Operation<Integer> original) {
		return SolidCover.rainHeight(level, x, z, original.call(level, type, x, z));
	}

	/** When a solid sits at or above the surface block, the rain splash
	 *  position is moved above the top of the world so nothing splashes
	 *  underneath it. */
	@WrapOperation(method = "method_22713", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4538;method_8598(Lnet/minecraft/class_2902$class_2903;Lnet/minecraft/class_2338;)Lnet/minecraft/class_2338;"))
	private class_2338 zarith$noSplashUnderSolids(class_4538 reader, class_2902.class_2903 type, class_2338 pos, Operation<class_2338> original) {
		class_2338 top = original.call(reader, type, pos);
		if ((Object) reader instanceof class_1937 level) {
			double solid = SolidCover.top(level, top.method_10263(), top.method_10260());
			if (!Double.isNaN(solid) && solid >= top.method_10264()) {
				return top.method_33096(level.method_31600() + 64);
			}
		}
		return top;
	}
}
