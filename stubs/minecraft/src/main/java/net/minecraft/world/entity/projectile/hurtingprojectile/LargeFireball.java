// Stand-in for Minecraft's LargeFireball: flies straight and explodes, with fire, where it hits.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class LargeFireball extends Projectile {
    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        fly();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        // Always sets fire here; Minecraft ties fire to the mobGriefing game rule.
        if (level() instanceof ServerLevel server) server.explode(this, getX(), getY(), getZ(), 1, true);
        discard();
    }
}
