package com.brarira.zarith.group;

import static com.brarira.zarith.HostLines.has;
import static com.brarira.zarith.HostLines.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.zarith.host.Host;
import com.brarira.zarith.host.HostServer;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.ticks.LevelTicks;
import org.junit.jupiter.api.Test;

/** The rules under jobs 13, 17 and 30: fires on cells, and block ticks at a group's hosted positions. */
class GroupRulesTest {

    @Test
    void firesStayWithTheCellsTheyBurnOn() throws Exception {
        List<String> out = run("/zarith gravity 0 0 0", "setblock 0 1 3 minecraft:oak_planks", "setblock 1 1 3 minecraft:oak_planks",
                "setblock 2 1 3 minecraft:oak_planks", "/zarith assemble 0 1 3 2 1 3", "tick 1", "/zarith ignite 4", "cells 2",
                "mine 2 1", "entities");
        has(out, "fire 1 0 -1");
        has(out, "2 zarith:physics_block 0.50 1.50 3.50 cells 1 fires 1"); // the middle cell's fire went with it
        has(out, "4 zarith:physics_block 2.50 1.50 3.50 cells 1 fires 1"); // the piece kept its own
    }

    /** A one-cell group of the block, at rest at 0 0 3. */
    private static BlockGroupEntity spawned(HostServer host, String block) {
        host.command("/zarith gravity 0 0 0");
        host.command("/zarith spawn " + block + " 0.5 0.5 3.5");
        host.tick(1);
        return (BlockGroupEntity) host.level.getEntities(null, new net.minecraft.world.phys.AABB(0, 0, 3, 1, 1, 4)).get(0);
    }

    @Test
    void ticksScheduledInsideAGroupAreKeptByIt() throws Exception {
        try (HostServer host = Host.server(line -> {})) {
            BlockGroupEntity group = spawned(host, "minecraft:repeater");
            BlockPos cell = group.blockEntities().pos(0), world = new BlockPos(0, 0, 6);
            LevelTicks<Block> ticks = host.level.getBlockTicks();
            host.level.scheduleTick(cell, Blocks.REPEATER, 2);
            host.level.scheduleTick(world, Blocks.REPEATER, 2);
            assertTrue(group.blockEntities().hasScheduled(cell, Blocks.REPEATER) && ticks.hasScheduledTick(cell, Blocks.REPEATER));
            assertFalse(group.blockEntities().hasScheduled(world, Blocks.REPEATER));
            assertTrue(ticks.hasScheduledTick(world, Blocks.REPEATER));
            host.tick(3);
            assertFalse(ticks.hasScheduledTick(cell, Blocks.REPEATER)); // ran in the group's tick
            host.tick(10); // settled square on the grid: a tick beside its cell goes to the world block there
            host.level.scheduleTick(cell.above(), Blocks.REPEATER, 2);
            assertTrue(ticks.hasScheduledTick(new BlockPos(0, 1, 3), Blocks.REPEATER));
            assertFalse(group.blockEntities().hasScheduled(cell.above(), Blocks.REPEATER));
        }
    }

    /** The game hands an entity a new level callback whenever it moves into another section, and so joins it again. */
    @Test
    void joiningAgainKeepsTheBlockEntitiesACellHolds() throws Exception {
        try (HostServer host = Host.server(line -> {})) {
            CellBlockEntities cells = spawned(host, "minecraft:moving_piston").blockEntities();
            BlockEntity piston = MovingPistonBlock.newMovingBlockEntity(cells.pos(0), Blocks.MOVING_PISTON.defaultBlockState(),
                    Blocks.STONE.defaultBlockState(), Direction.SOUTH, true, false);
            cells.put(piston);
            cells.join();
            assertSame(piston, cells.get(0));
        }
    }
}
