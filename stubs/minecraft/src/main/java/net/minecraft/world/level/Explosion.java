// Stand-in for Minecraft's Explosion: a blast at a centre with a radius.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

public interface Explosion {
    Vec3 center();

    float radius();
}
