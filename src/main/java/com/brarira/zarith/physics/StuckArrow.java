package com.brarira.zarith.physics;

import com.brarira.zarith.group.BlockGroupEntity;

import net.minecraft.world.phys.Vec3;

/** Extra state on an arrow that can stick in a build. */
public interface StuckArrow {
    /** The build holding the arrow, or null. */
    BlockGroupEntity zarith$holder();

    /** Records which build holds it. */
    void zarith$setHolder(BlockGroupEntity holder);

    /** Whether the arrow is stuck. */
    boolean zarith$inGround();

    /** Pins the arrow in place. */
    void zarith$pin();

    /** Releases the arrow with the given motion. */
    void zarith$release(Vec3 motion);
}
