// Stand-in for Minecraft: what command registration gets to build registry-backed arguments
// (block arguments here read BuiltInRegistries directly, so it carries nothing).
package net.minecraft.commands;

public final class CommandBuildContext {
}
