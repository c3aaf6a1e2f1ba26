// Stand-in for Minecraft's ProjectileDeflection: how a projectile bounces off what it hit.
package net.minecraft.world.entity.projectile;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, hit, random) -> { };

    void deflect(Projectile projectile, Entity hit, RandomSource random);
}
