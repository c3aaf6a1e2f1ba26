package com.brarira.zarith.api;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Client-side advance of solids and carrying of the local player on them. */
public final class SolidMotion {

    /** The carry staged by the last advance, applied at the next local player tick. */
    private static Vec3 pendingCarry;
    private static Vec3 lastCarry = Vec3.ZERO;

    private SolidMotion() {}

    /** Advances every live solid of the level on the client and stages the first carry
     *  one of them returns for the local player. */
    public static void advanceAll(Level level, Player localPlayer) {
        pendingCarry = null;
        if (level == null) return;
        for (ZarithSolid solid : ZarithSolids.in(level)) {
            if (solid.isSolidRemoved()) continue;
            Vec3 carry = solid.clientAdvance(localPlayer);
            if (carry != null && pendingCarry == null) pendingCarry = carry;
        }
    }

    /** The carry the last local player tick applied, {@link Vec3#ZERO} when none. */
    public static Vec3 lastCarry() {
        return lastCarry;
    }

    /** Moves the player by the staged carry, collided against blocks, then lets nearby
     *  solids push the player out. */
    public static void beforeLocalPlayerTick(Player player) {
        Vec3 carry = Vec3.ZERO;
        if (pendingCarry != null) {
            carry = SolidCollision.againstBlocks(player, pendingCarry);
            player.setPos(player.getX() + carry.x, player.getY() + carry.y, player.getZ() + carry.z);
            player.resetFallDistance();
            pendingCarry = null;
        }
        lastCarry = carry;
        if (!ZarithSolids.any(player.level())) return;
        for (ZarithSolid solid : ZarithSolids.near(player.level(), player.getBoundingBox().inflate(4.0)))
            solid.pushOut(player, carry);
    }
}
