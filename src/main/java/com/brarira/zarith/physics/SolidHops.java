package com.brarira.zarith.physics;

import com.brarira.zarith.api.SolidCollision;
import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Ground mobs jump up walls of solids that block the way to where they want to go, and walk
 * towards a close target standing on a solid just above them.
 */
public final class SolidHops {
    /** A jump clears about this much. */
    private static final double HOP = 1.15;
    /** Horizontal distance within which a mob walks straight at a target on a solid. */
    private static final double CHASE = 3.0;

    private SolidHops() {
    }

    /** Before a mob moves: jumps if a wall of solids blocks the way to its wanted position. */
    public static void beforeMove(Mob mob) {
        Level level = mob.level();
        if (!ZarithSolids.any(level) || !mob.onGround() || mob.isPassenger() || mob.isInWater() || mob.isInLava()) {
            return;
        }
        // Only ground navigators hop.
        if (!(mob.getNavigation() instanceof GroundPathNavigation)) {
            return;
        }
        MoveControl move = mob.getMoveControl();
        // Without a wanted position, head for a close target standing on a solid.
        if (!move.hasWanted()) {
            chase(mob, move);
        }
        if (!move.hasWanted() || !mob.horizontalCollision) {
            return;
        }
        double dx = move.getWantedX() - mob.getX();
        double dz = move.getWantedZ() - mob.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0E-4) {
            return;
        }
        // Only a wall of solids counts here.
        AABB box = mob.getBoundingBox();
        AABB ahead = box.move(dx / length * 0.3, 0.0, dz / length * 0.3);
        if (!SolidCollision.touches(mob, level, ahead.deflate(0.0, 0.01, 0.0).move(0.0, Math.max(mob.maxUpStep(), 0.01), 0.0))) {
            return;
        }
        AABB above = box.move(0.0, HOP, 0.0);
        AABB landing = ahead.move(0.0, HOP, 0.0);
        if (!level.noCollision(mob, above) || !level.noCollision(mob, landing)) {
            return;
        }
        // The space to jump into must be clear of solids too.
        if (SolidCollision.touches(mob, level, above) || SolidCollision.touches(mob, level, landing)) {
            return;
        }
        mob.getJumpControl().jump();
    }

    /** Sets the wanted position to the target when it stands on a solid just beyond step height. */
    private static void chase(Mob mob, MoveControl move) {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive() || !mob.getNavigation().isDone()) {
            return;
        }
        // Only a rise a hop can clear.
        double rise = target.getY() - mob.getY();
        if (rise <= mob.maxUpStep() || rise > HOP + 0.2) {
            return;
        }
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        if (dx * dx + dz * dz > CHASE * CHASE) {
            return;
        }
        // Only when the target stands on a solid.
        if (!onSolid(target)) {
            return;
        }
        move.setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0);
    }

    private static boolean onSolid(LivingEntity entity) {
        AABB feet = entity.getBoundingBox();
        AABB probe = new AABB(feet.minX, feet.minY - 0.2, feet.minZ, feet.maxX, feet.minY + 0.05, feet.maxZ);
        for (ZarithSolid solid : ZarithSolids.near(entity.level(), probe)) {
            if (solid.isSolid() && !solid.ignores(entity) && solid.touches(probe)) {
                return true;
            }
        }
        return false;
    }
}
