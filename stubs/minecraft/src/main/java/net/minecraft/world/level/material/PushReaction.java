// Stand-in for Minecraft's PushReaction: how a piston treats a block or entity.
package net.minecraft.world.level.material;

public enum PushReaction { NORMAL, DESTROY, BLOCK, IGNORE_ENTITY }
