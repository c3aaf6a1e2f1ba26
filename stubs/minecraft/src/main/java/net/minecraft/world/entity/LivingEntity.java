// Stand-in for Minecraft's LivingEntity: health, held items, walking input (xxa/zza, jumping) moved
// with gravity and ground friction each tick, and the walk animation.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final ItemStack[] hands = {ItemStack.EMPTY, ItemStack.EMPTY};
    private float health = 20;
    public float xxa;
    public float zza;
    protected boolean jumping;
    public float walkDistance;
    public float walkSpeed;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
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
        // Health drops by the full amount here, with none of Minecraft's armor or post-hit
        // invulnerability; at 0 the entity is removed at once, not after its death animation.
        if (isRemoved() || amount <= 0) return false;
        health -= amount;
        if (health > 0) return true;
        // The death message goes only to the dying player, while Minecraft broadcasts it to the
        // server's players.
        if (this instanceof Player player) player.sendSystemMessage(source.getLocalizedDeathMessage());
        remove(RemovalReason.KILLED);
        return true;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hands[hand.ordinal()];
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        hands[hand.ordinal()] = stack;
    }

    /** Items are used at once in the stand-in, never held in use. */
    public boolean isUsingItem() {
        return false;
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    /** Swings an arm: only clients animate it. */
    public void swing(InteractionHand hand, SwingAnimation animation, boolean sendToSelf) {
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    @Override
    public float maxUpStep() {
        return 0.6F;
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
    }

    public void aiStep() {
        if (level() instanceof ServerLevel) serverAiStep();
        if (jumping && onGround()) setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
        travel(new Vec3(xxa, 0, zza));
    }

    protected void serverAiStep() {
    }

    /** Walks by input (strafe, -, forward) along the facing, then applies gravity and friction. */
    protected void travel(Vec3 input) {
        BlockPos below = BlockPos.containing(getX(), getBoundingBox().minY - 0.5, getZ());
        float slip = onGround() ? level().getBlockState(below).getBlock().getFriction() * 0.91F : 0.91F;
        // Ground speed starts from a fixed 0.1 here, where Minecraft uses the entity's movement
        // speed attribute.
        float speed = onGround() ? 0.1F * (0.21600002F / (slip * slip * slip)) : 0.02F;
        if (input.lengthSqr() > 1.0E-7) {
            Vec3 in = (input.lengthSqr() > 1 ? input.normalize() : input).scale(speed);
            double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
            addDeltaMovement(new Vec3(in.x * cos - in.z * sin, 0, in.z * cos + in.x * sin));
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double fall = isNoGravity() ? 0 : 0.08;
        setDeltaMovement(v.x * slip, (v.y - fall) * 0.98, v.z * slip);
        calculateEntityAnimation(false);
    }

    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo, dy = includeHeight ? getY() - yo : 0, dz = getZ() - zo;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        updateWalkAnimation(dist);
    }

    protected void updateWalkAnimation(float dist) {
        walkSpeed += (Math.min(dist * 4, 1) - walkSpeed) * 0.4F;
        walkDistance += walkSpeed;
    }
}
