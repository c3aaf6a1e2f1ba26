// Stand-in for Minecraft: the particle types the mod shows, registered under their ids.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only these seven types are registered; Minecraft's ParticleTypes registers many more, each with
 * its own codecs.
 */
public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>());
    public static final SimpleParticleType BUBBLE = register("bubble", new SimpleParticleType());
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke", new SimpleParticleType());
    public static final SimpleParticleType END_ROD = register("end_rod", new SimpleParticleType());
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke", new SimpleParticleType());
    public static final SimpleParticleType RAIN = register("rain", new SimpleParticleType());
    public static final SimpleParticleType SPLASH = register("splash", new SimpleParticleType());

    private ParticleTypes() {
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
