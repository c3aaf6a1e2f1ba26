// Stand-in for Minecraft's Projectile: flies along its motion (with its gravity and drag) and hits the
// first block its path meets.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** Sets off along (x, y, z) at velocity blocks per tick, facing that way. */
    public void shoot(double x, double y, double z, float velocity) {
        Vec3 motion = new Vec3(x, y, z).normalize().scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
    }

    protected double getDefaultGravity() {
        return 0;
    }

    /** One tick of flight: to the first block hit on the way, or along the whole motion. */
    protected void fly() {
        Vec3 from = position(), to = from.add(getDeltaMovement());
        BlockHitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        flyTo(hit);
    }

    protected void flyTo(BlockHitResult hit) {
        if (hit.getType() != HitResult.Type.MISS) {
            hitTargetOrDeflectSelf(hit);
            return;
        }
        setPos(hit.getLocation());
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * 0.99, v.y * 0.99 - getDefaultGravity(), v.z * 0.99);
    }

    protected ProjectileDeflection hitTargetOrDeflectSelf(HitResult hit) {
        onHit(hit);
        return ProjectileDeflection.NONE;
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof BlockHitResult block) onHitBlock(block);
    }

    protected void onHitBlock(BlockHitResult hit) {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
