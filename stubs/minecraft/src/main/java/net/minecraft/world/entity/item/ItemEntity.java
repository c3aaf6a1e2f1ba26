// Stand-in for Minecraft's ItemEntity: a dropped item stack that falls and slides to rest.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        item = stack;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double slip = onGround() ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(v.x * slip, v.y * 0.98, v.z * slip);
        if (tickCount >= 6000) discard();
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
        // Any damage removes the item here, where Minecraft's item entity has 5 health and is
        // removed only when damage uses it up.
        discard();
        return true;
    }
}
