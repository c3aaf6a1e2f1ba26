// Stand-in for Minecraft's Fluid (with Fluids' constants): empty, water and lava, each with its state.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluid {
    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new Fluid("water");
    public static final Fluid LAVA = new Fluid("lava");

    static {
        FluidTags.WATER.add(WATER);
        FluidTags.LAVA.add(LAVA);
    }

    private final String name;
    private final FluidState state = new FluidState(this);

    private Fluid(String name) {
        this.name = name;
    }

    public FluidState defaultFluidState() {
        return state;
    }

    @Override
    public String toString() {
        return name;
    }
}
