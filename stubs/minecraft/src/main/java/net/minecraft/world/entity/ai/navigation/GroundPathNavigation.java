// Stand-in for Minecraft's GroundPathNavigation: walks a mob straight towards an entity (no path finding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class GroundPathNavigation {
    private final Mob mob;
    private Entity target;
    private double speed;

    public GroundPathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(Entity target, double speed) {
        this.target = target;
        this.speed = speed;
        return true;
    }

    /** Done when there is nothing to walk to or the mob is within a block of it. */
    public boolean isDone() {
        return target == null || !target.isAlive() || mob.distanceToSqr(target) < 1;
    }

    public void tick() {
        if (isDone()) {
            target = null;
            return;
        }
        mob.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), speed);
    }
}
