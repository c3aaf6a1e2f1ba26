// Stand-in for Minecraft's ParticleStatus: how many particles the client shows.
package net.minecraft.server.level;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
