// Stand-in for Minecraft's TickPriority: order of scheduled ticks due on the same game tick (lower first; the stand-in schedules all at NORMAL).
package net.minecraft.world.ticks;

public enum TickPriority {
    NORMAL(0);

    private final int value;

    TickPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
