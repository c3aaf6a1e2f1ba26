// Stand-in for Minecraft's PistonMovingBlockEntity: moves a block one space over two ticks, pushing the
// entities in its way and carrying those on top, then puts the moved block down.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class PistonMovingBlockEntity extends BlockEntity {
    private final BlockState movedState;
    private final Direction direction;
    private final boolean extending;
    private final boolean isSourcePiston;
    private float progress;

    public PistonMovingBlockEntity(BlockPos pos, BlockState state, BlockState movedState, Direction direction,
            boolean extending, boolean isSourcePiston) {
        super(BlockEntityType.PISTON, pos, state);
        this.movedState = movedState;
        this.direction = direction;
        this.extending = extending;
        this.isSourcePiston = isSourcePiston;
    }

    public BlockState getMovedState() {
        return movedState;
    }

    public Direction getDirection() {
        return direction;
    }

    public boolean isExtending() {
        return extending;
    }

    public boolean isSourcePiston() {
        return isSourcePiston;
    }

    private Direction movement() {
        return extending ? direction : direction.getOpposite();
    }

    /** Where the moved block's box is at the given progress (it arrives at this position at 1). */
    private AABB box(float at) {
        Direction d = movement();
        double back = at - 1.0;
        return new AABB(worldPosition).move(d.getStepX() * back, d.getStepY() * back, d.getStepZ() * back);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, PistonMovingBlockEntity piston) {
        if (piston.progress >= 1) {
            level.removeBlockEntity(pos);
            piston.setRemoved();
            if (level.getBlockState(pos).is(Blocks.MOVING_PISTON)) {
                // Places the moved state as stored; Minecraft's first updates it against its
                // neighbours' shapes and then notifies the block.
                level.setBlock(pos, piston.movedState, Block.UPDATE_ALL);
            }
            return;
        }
        float next = Math.min(1, piston.progress + 0.5F);
        moveCollidedEntities(level, pos, next, piston);
        moveStuckEntities(level, pos, next, piston);
        piston.progress = next;
    }

    /** Pushes entities the moving box runs into along with it. */
    private static void moveCollidedEntities(Level level, BlockPos pos, float progress, PistonMovingBlockEntity piston) {
        if (piston.movedState.getCollisionShape(level, pos).isEmpty()) return;
        Vec3 step = step(piston, progress);
        AABB swept = piston.box(piston.progress).expandTowards(step);
        for (Entity entity : level.getEntities((Entity) null, swept)) {
            // Each entity in the swept box moves the whole step here; Minecraft's moves it only
            // enough to clear the block's collision boxes, and slime also launches it.
            if (entity.getPistonPushReaction() != PushReaction.IGNORE_ENTITY) entity.move(MoverType.PISTON, step);
        }
    }

    /** Carries entities standing on top of the moving block along a sideways move. */
    private static void moveStuckEntities(Level level, BlockPos pos, float progress, PistonMovingBlockEntity piston) {
        // Any moved block carries its riders here; in Minecraft only a moved honey block carries
        // entities.
        if (piston.movement().getAxis() == Direction.Axis.Y) return;
        AABB box = piston.box(piston.progress);
        AABB top = new AABB(box.minX, box.maxY, box.minZ, box.maxX, box.maxY + 0.1, box.maxZ);
        for (Entity entity : level.getEntities((Entity) null, top)) {
            if (entity.onGround()) entity.move(MoverType.PISTON, step(piston, progress));
        }
    }

    private static Vec3 step(PistonMovingBlockEntity piston, float progress) {
        Direction d = piston.movement();
        double by = progress - piston.progress;
        return new Vec3(d.getStepX() * by, d.getStepY() * by, d.getStepZ() * by);
    }
}
