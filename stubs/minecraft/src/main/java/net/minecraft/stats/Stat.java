// Stand-in for Minecraft: one statistic, a stat type for one value; equal stats count together.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
