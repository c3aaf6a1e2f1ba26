package com.brarira.zarith.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.zarith.Zarith;
import com.brarira.zarith.ZarithEntities;
import com.brarira.zarith.entity.PhysicsBlockEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /zarith tree as the mod registers it, parsing lines typed by a player. */
class ZarithCommandsTest {

    static final EntityType<PhysicsBlockEntity> PHYSICS_BLOCK = ZarithEntities.createPhysicsBlockType();

    final List<String> out = new ArrayList<>();
    MinecraftServer server;
    ServerPlayer player;

    @BeforeAll
    static void start() {
        // What each loader's start does before commands run.
        Zarith.init(Path.of("target", "game"));
        ZarithEntities.bind(() -> PHYSICS_BLOCK);
    }

    @BeforeEach
    void server() {
        server = new MinecraftServer();
        player = new ServerPlayer(server, server.overworld());
        player.permissionLevel = 2;
        player.snapTo(10.5, 0, -3.5, 0, 0);
        server.getPlayerList().placeNewPlayer(player);
        ZarithCommands.register(server.getCommandDispatcher(), new CommandBuildContext());
        CommandSourceStack.setOutput(out::add);
    }

    int run(String line) {
        return server.runCommand(player, line);
    }

    List<PhysicsBlockEntity> blocks() {
        List<PhysicsBlockEntity> blocks = new ArrayList<>();
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity instanceof PhysicsBlockEntity block) blocks.add(block);
        }
        return blocks;
    }

    @Test
    void relativePositionsCountFromThePlayer() {
        assertEquals(2, run("/zarith spawn minecraft:stone ~1 ~5 ~ 2"));
        List<PhysicsBlockEntity> spawned = blocks();
        assertEquals(2, spawned.size());
        PhysicsBlockEntity first = spawned.get(0);
        assertEquals(11.5, first.getX(), 1e-6);
        assertEquals(-3.5, first.getZ(), 1e-6);
        assertEquals(5.0, Math.min(spawned.get(0).getY(), spawned.get(1).getY()), 1e-6);
    }

    @Test
    void unknownFlagIsRefusedBeforeAnythingSpawns() {
        assertEquals(0, run("/zarith spawn minecraft:stone ~ ~5 ~ 2 loose wobbly"));
        assertTrue(out.get(out.size() - 1).contains("Unknown flag 'wobbly'"), out.toString());
        assertTrue(blocks().isEmpty());
        // Known flags and their aliases pass.
        assertEquals(1, run("/zarith spawn minecraft:stone ~ ~5 ~ 1 loose collision"));
    }

    @Test
    void numbersOutsideTheirBoundsAreRefused() {
        assertEquals(0, run("/zarith cloth 17 4"));
        assertTrue(out.get(out.size() - 1).contains("Integer must not be more than 16, found 17"), out.toString());
        assertEquals(0, run("/zarith explode ~ ~ ~ 65"));
        assertTrue(out.get(out.size() - 1).contains("must not be more than 64"), out.toString());
        assertEquals(0, run("/zarith gravity 0 -101 0"));
        assertTrue(out.get(out.size() - 1).contains("must not be less than -100"), out.toString());
    }

    @Test
    void onlyGameMastersSeeTheCommand() {
        player.permissionLevel = 1;
        assertEquals(0, run("/zarith"));
        assertTrue(out.get(out.size() - 1).contains("Unknown or incomplete command"), out.toString());
    }

    @Test
    void airIsNoBlockToSpawn() {
        assertEquals(0, run("/zarith spawn minecraft:air"));
        assertTrue(blocks().isEmpty());
    }
}
