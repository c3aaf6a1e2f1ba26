// Stand-in for Minecraft's DamageType: a kind of damage, named by its message id (data-driven in a
// registry; the game's own kinds are made by DamageSources).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
