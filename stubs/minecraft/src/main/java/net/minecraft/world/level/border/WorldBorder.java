// Stand-in for Minecraft's WorldBorder: a square around the origin that entities cannot cross.
package net.minecraft.world.level.border;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WorldBorder {
    private static final double FAR = 1.0E8;
    private final double half = 29_999_984;

    public boolean isWithinBounds(double x, double z) {
        return Math.abs(x) < half && Math.abs(z) < half;
    }

    /** Whether the entity is inside and the box comes within a block of the border. */
    public boolean isInsideCloseToBorder(Entity entity, AABB box) {
        return isWithinBounds(entity.getX(), entity.getZ())
                && Math.max(Math.max(Math.abs(box.minX), Math.abs(box.maxX)),
                Math.max(Math.abs(box.minZ), Math.abs(box.maxZ))) > half - 1;
    }

    /** The space outside the border, as four slabs. */
    public VoxelShape getCollisionShape() {
        return Shapes.or(Shapes.box(-FAR, -FAR, -FAR, -half, FAR, FAR), Shapes.box(half, -FAR, -FAR, FAR, FAR, FAR),
                Shapes.box(-half, -FAR, -FAR, half, FAR, -half), Shapes.box(-half, -FAR, half, half, FAR, FAR));
    }
}
