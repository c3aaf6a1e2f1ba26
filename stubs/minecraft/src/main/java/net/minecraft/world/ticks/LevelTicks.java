// Stand-in for Minecraft's LevelTicks: scheduled ticks of one kind (blocks), run in order of due time,
// priority and scheduling order once their game tick comes. A position and type is scheduled once.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

public class LevelTicks<T> {
    private final PriorityQueue<ScheduledTick<T>> queue = new PriorityQueue<>(
            Comparator.<ScheduledTick<T>>comparingLong(ScheduledTick::triggerTick)
                    .thenComparing(ScheduledTick::priority).thenComparingLong(ScheduledTick::subTickOrder));
    private final Set<List<Object>> scheduled = new HashSet<>();
    private final List<ScheduledTick<T>> running = new ArrayList<>();

    public void schedule(ScheduledTick<T> tick) {
        if (scheduled.add(List.of(tick.pos(), tick.type()))) queue.add(tick);
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        return scheduled.contains(List.of(pos, type));
    }

    public boolean willTickThisTick(BlockPos pos, T type) {
        for (ScheduledTick<T> tick : running) {
            if (tick.pos().equals(pos) && tick.type().equals(type)) return true;
        }
        return false;
    }

    /** Runs every tick due by gameTime (those scheduled while running wait for a later call). */
    public void tick(long gameTime, BiConsumer<BlockPos, T> ticker) {
        while (!queue.isEmpty() && queue.peek().triggerTick() <= gameTime) {
            ScheduledTick<T> tick = queue.poll();
            scheduled.remove(List.of(tick.pos(), tick.type()));
            running.add(tick);
        }
        try {
            for (ScheduledTick<T> tick : running) ticker.accept(tick.pos(), tick.type());
        } finally {
            running.clear();
        }
    }
}
