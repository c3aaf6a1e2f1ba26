// Stand-in for Minecraft's Mob: a living entity with a target (the nearest player in reach) that its
// navigation walks it towards through its move and jump controls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private static final double FOLLOW_RANGE = 16;
    private final MoveControl moveControl = new MoveControl(this);
    private final JumpControl jumpControl = new JumpControl(this);
    private final GroundPathNavigation navigation = new GroundPathNavigation(this);
    private LivingEntity target;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public GroundPathNavigation getNavigation() {
        return navigation;
    }

    public LivingEntity getTarget() {
        return target;
    }

    @Override
    protected void serverAiStep() {
        // Chooses the nearest player within 16 blocks by itself; Minecraft's Mob leaves targeting
        // to its goals.
        if (target == null || !target.isAlive() || distanceToSqr(target) > FOLLOW_RANGE * FOLLOW_RANGE) {
            target = null;
            for (Player player : level().players()) {
                if (player.isAlive() && !player.isSpectator() && !player.getAbilities().instabuild
                        && distanceToSqr(player) < FOLLOW_RANGE * FOLLOW_RANGE
                        && (target == null || distanceToSqr(player) < distanceToSqr(target))) {
                    target = player;
                }
            }
        }
        if (target != null) navigation.moveTo(target, 1.0);
        navigation.tick();
        moveControl.tick();
        jumpControl.tick();
    }
}
