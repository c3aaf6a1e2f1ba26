/*
 * Stores a SolidIndex in every Level and exposes it through ZarithSolids.Holder, and turns rain
 * off at positions SolidCover reports as sheltered.
 */
package com.brarira.zarith.mixin;

import com.brarira.zarith.api.SolidCover;
import com.brarira.zarith.api.SolidIndex;
import com.brarira.zarith.api.ZarithSolids;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Attach one fresh {@link SolidIndex} per world, client and server alike. */
@Mixin(Level.class)
public abstract class LevelMixin implements ZarithSolids.Holder {

    /**
     * Final and built in the field initializer, so it exists from construction and is never
     * replaced.
     */
    @Unique
    private final SolidIndex zarith$index = new SolidIndex();

    @Override
    public SolidIndex zarith$solids() {
        return this.zarith$index;
    }

    /**
     * Positions sheltered by solids report no rain from {@code isRainingAt}.
     */
    @Inject(method = "isRainingAt", at = @At("RETURN"), cancellable = true)
    private void zarith$shelteredBySolids(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // The shelters check runs only when vanilla already reports rain, so this hook can only
        // turn true into false.
        if (cir.getReturnValueZ() && SolidCover.shelters((Level) (Object) this, pos)) {
            cir.setReturnValue(false);
        }
    }
}
