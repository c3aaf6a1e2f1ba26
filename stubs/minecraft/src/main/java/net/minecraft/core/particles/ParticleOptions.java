// Stand-in for Minecraft: a particle to show, of some registered type.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
