// Stand-in for Minecraft: a kind of statistic counted per registry value (e.g. blocks mined).
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public record StatType<T>(Identifier id) {
    public Stat<T> get(T value) {
        return new Stat<>(this, value);
    }
}
