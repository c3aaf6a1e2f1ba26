// Stand-in for Minecraft's MoveControl: turns a mob towards its wanted position and walks it there.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    private final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() {
        return hasWanted;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedZ() {
        return wantedZ;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        hasWanted = true;
    }

    /** Faces the wanted position and walks forward; jumps when a higher wanted spot is blocked. */
    public void tick() {
        mob.zza = 0;
        if (!hasWanted) return;
        hasWanted = false;
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        if (dx * dx + dz * dz < 0.25) return;
        mob.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90);
        mob.zza = (float) (0.5 * speedModifier);
        if (mob.horizontalCollision && wantedY > mob.getY() + mob.maxUpStep()) mob.getJumpControl().jump();
    }
}
