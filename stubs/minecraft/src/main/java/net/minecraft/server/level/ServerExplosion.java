// Stand-in for Minecraft's ServerExplosion: breaks the blocks the blast overpowers (lighting fires when
// incendiary) and hurts and throws the entities within twice its radius.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius, boolean fire) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
        this.fire = fire;
    }

    @Override
    public float radius() {
        return radius;
    }

    public void explode() {
        int r = (int) Math.ceil(radius);
        BlockPos middle = BlockPos.containing(center.x, center.y, center.z);
        for (BlockPos pos : BlockPos.betweenClosed(middle.offset(-r, -r, -r), middle.offset(r, r, r))) {
            BlockState state = level.getBlockState(pos);
            // Each block is tested alone by its distance to the centre, while Minecraft casts rays
            // that lose power through the blocks they pass, so blocks break here even when
            // shielded.
            double power = radius * (0.7 + level.random.nextDouble() * 0.6) - Vec3.atCenterOf(pos).distanceTo(center);
            if (!state.isAir() && state.getBlock().getExplosionResistance() >= 0
                    && power > (state.getBlock().getExplosionResistance() + 0.3) * 0.3) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        if (fire) {
            for (BlockPos pos : BlockPos.betweenClosed(middle.offset(-r, -r, -r), middle.offset(r, r, r))) {
                if (level.random.nextInt(3) == 0 && Vec3.atCenterOf(pos).distanceTo(center) < radius
                        && BaseFireBlock.canBePlacedAt(level, pos, null)) {
                    level.setBlock(pos.immutable(), BaseFireBlock.getState(level, pos), Block.UPDATE_ALL);
                }
            }
        }
        double reach = radius * 2.0;
        for (Entity entity : level.getEntities(source, new AABB(center, center).inflate(reach))) {
            double distance = entity.position().distanceTo(center);
            if (entity.ignoreExplosion(this) || distance > reach) continue;
            double impact = 1 - distance / reach;
            // Damage ignores how much of the entity the blast can see, which Minecraft factors in.
            entity.hurtServer(level, level.damageSources().explosion(source),
                    (float) ((impact * impact + impact) / 2 * 7 * reach + 1));
            Vec3 away = entity.getEyePosition().subtract(center).normalize();
            entity.push(away.x * impact, away.y * impact, away.z * impact);
        }
        level.effects.accept(String.format("explosion %.2f %.2f %.2f radius %.1f%s", center.x, center.y, center.z,
                radius, fire ? " fire" : ""));
    }
}
