// Stand-in for Minecraft's LiquidBlock: a block space full of a fluid (water or lava).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * One fluid state here; Minecraft's has a LEVEL property for flowing levels.
 */
public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid) {
        super(Properties.of().noCollision().replaceable().strength(100).sound(SoundType.EMPTY)
                .pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY).shape(
                        net.minecraft.world.phys.shapes.Shapes.empty()));
        this.fluid = fluid;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return fluid.defaultFluidState();
    }
}
