// Stand-in for Minecraft's LightningBolt: strikes the entities within three blocks on its first tick
// (and sets fire below it), then is gone after its second.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        if (tickCount == 1) {
            BlockPos pos = blockPosition();
            // Sets one fire block; Minecraft also adds up to four around it on normal and hard
            // difficulty.
            if (BaseFireBlock.canBePlacedAt(level, pos, null)) level.setBlock(pos, BaseFireBlock.getState(level, pos), Block.UPDATE_ALL);
            for (Entity entity : level.getEntities(this, getBoundingBox().inflate(3, 6, 3))) entity.thunderHit(level, this);
            level.effects.accept(String.format("lightning %.2f %.2f %.2f", getX(), getY(), getZ()));
        } else {
            discard();
        }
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
