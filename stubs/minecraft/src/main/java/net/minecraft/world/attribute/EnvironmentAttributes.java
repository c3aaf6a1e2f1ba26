// Stand-in for Minecraft's EnvironmentAttributes: the environment attributes the mod reads.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    /** Whether fires burn out faster here (humid places); never in the stand-in's single plains level. */
    public static final EnvironmentAttribute<Boolean> INCREASED_FIRE_BURNOUT =
            new EnvironmentAttribute<>("increased_fire_burnout", false);

    private EnvironmentAttributes() {
    }
}
