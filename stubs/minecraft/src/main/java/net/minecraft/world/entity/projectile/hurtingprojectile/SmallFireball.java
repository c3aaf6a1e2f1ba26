// Stand-in for Minecraft's SmallFireball: flies straight and sets fire where it hits.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

public class SmallFireball extends Projectile {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        fly();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        // Only blocks are hit here; Minecraft's small fireball also sets struck entities on fire.
        BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
        if (BaseFireBlock.canBePlacedAt(level(), pos, hit.getDirection())) {
            level().setBlock(pos, BaseFireBlock.getState(level(), pos), Block.UPDATE_ALL);
        }
        discard();
    }
}
