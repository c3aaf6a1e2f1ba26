// Stand-in for Minecraft's FluidState: the fluid in a block space; every fluid here is a still source.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluid.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tag.contains(type);
    }

    /** The fluid's surface height in its block: full under the same fluid, 8/9 at the top. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0;
        return level.getFluidState(pos.above()).getType() == type ? 1 : 8 / 9F;
    }

    /** Still sources do not flow. */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        return Vec3.ZERO;
    }
}
