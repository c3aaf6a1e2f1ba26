package com.brarira.zarith.mixin;

import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes FireBlock's burn and ignite odds for a block state.
 */
@Mixin(FireBlock.class)
public interface FireBlockAccessor {

    @Invoker("getBurnOdds")
    int zarith$burnOdds(BlockState state);

    @Invoker("getIgniteOdds")
    int zarith$igniteOdds(BlockState state);
}
