// Stand-in for Minecraft's AbstractArrow: flies under gravity, sticks in the block it hits, falls when
// that block goes, and despawns after a minute in the ground.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    protected int inGroundTime;
    private BlockState lastState;
    private boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected boolean isInGround() {
        return inGround;
    }

    protected void setInGround(boolean inGround) {
        this.inGround = inGround;
    }

    private void startFalling() {
        inGround = false;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.multiply(random.nextFloat() * 0.2, random.nextFloat() * 0.2, random.nextFloat() * 0.2));
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            if (lastState != level().getBlockState(blockPosition())
                    && level().noCollision(this, getBoundingBox().inflate(0.06))) {
                startFalling();
            } else if (++inGroundTime >= 1200) {
                discard();
            }
            return;
        }
        inGroundTime = 0;
        // Only blocks stop the arrow here; Minecraft's arrows also hit entities along the path.
        Vec3 from = position(), to = from.add(getDeltaMovement());
        flyTo(level().clipIncludingBorder(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)));
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        lastState = level().getBlockState(hit.getBlockPos());
        Vec3 back = getDeltaMovement().normalize().scale(0.05);
        setPos(hit.getLocation().subtract(back));
        setDeltaMovement(Vec3.ZERO);
        setInGround(true);
    }
}
