/*
 * End-to-end tests of groups among world systems: entities standing on and riding them, the flight
 * check, rain shelter and fire, save and reload, structural breakup, floating, explosions, mob
 * pathing and redstone. Scripts are built by lines, which joins fill-command streams and literal
 * commands in order, and are run through HostLines.run. One test drives HostServer directly
 * instead, so it can query the level once the script has run.
 */
package com.brarira.zarith.group;

import static com.brarira.zarith.HostLines.at;
import static com.brarira.zarith.HostLines.fill;
import static com.brarira.zarith.HostLines.has;
import static com.brarira.zarith.HostLines.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.zarith.host.Host;
import com.brarira.zarith.host.HostServer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Jobs 23 to 30: groups among entities, weather, saving, their own structure, fluids, explosions and redstone. */
class GroupWorldTest {

    /**
     * Each element is turned into a string, and order is kept across the streams, so fills run
     * before the commands that assemble them.
     */
    static String[] lines(Stream<?>... parts) {
        return Stream.of(parts).flatMap(p -> p).map(String::valueOf).toArray(String[]::new);
    }

    @Test
    void entitiesStandOnGroupsAndRideAlong() throws Exception {
        // The zombie spawns above the one-cell group; the explosion then pushes the group along x.
        List<String> out = run("/zarith gravity 0 0 0", "/zarith spawn minecraft:stone 0.5 1.5 5.5 1 collision",
                "move 40 0 40", "spawn minecraft:zombie 0.5 2.3 5.5", "tick 5", "entities", "/zarith explode -0.5 1.5 5.5 3 3",
                "tick 10", "entities");
        double[] group = at(out.subList(0, 5), 2), zombie = at(out.subList(0, 5), 3);
        // The group's centre is 0.5 below its top face, so a zombie standing on it sits at the
        // group's y plus 0.5.
        assertEquals(group[1] + 0.5, zombie[1], 0.03); // fell onto the top
        group = at(out, 2);
        zombie = at(out, 3);
        assertTrue(group[0] > 1.2 && zombie[0] > 1.1, out.toString()); // carried along (the blast also turned the group)
        assertEquals(group[1] + 0.5, zombie[1], 0.15);
    }

    @Test
    void aPlayerStandingOnAGroupIsNotKickedForFlying() throws Exception {
        // Standing on the group's top at y 5 keeps the player connected for 100 ticks; moving into
        // open air at 10.5, 5, 10.5 gets the player kicked.
        List<String> out = run("/zarith gravity 0 0 0", "/zarith spawn minecraft:stone 0.5 4.5 0.5 1 collision", "tick 1",
                "move 0.5 5 0.5", "tick 100", "entities", "move 10.5 5 10.5", "tick 100", "entities");
        has(out, "1 minecraft:player 0.50 5.00 0.50");
        assertEquals("Disconnected: Flying is not enabled on this server", out.get(4));
    }

    @Test
    void groupsShelterFromRainAndRainPutsTheirFiresOut() throws Exception {
        // The host is driven by hand so that isRainingAt can be asked after the script finishes.
        List<String> out = new ArrayList<>();
        try (HostServer host = Host.server(out::add)) {
            // A five-log row at y 3 and a stone roof over x -2..3, y 6, z 8..12 are each assembled
            // into a group.
            for (String line : lines(Stream.of("/zarith gravity 0 0 0"), fill(0, 3, 5, 4, 3, 5, "oak_log"),
                    fill(-2, 6, 8, 3, 6, 12, "stone"), Stream.of("/zarith assemble 0 3 5 4 3 5", "/zarith assemble -2 6 8 3 6 12",
                    "tick 1", "move 2 0 7", "rain on", "/zarith ignite 4", "entities", "tick 1200", "entities"))) {
                Host.run(host, line, out::add);
            }
            // (0, 4, 7) lies outside the roof's z range, (0, 4, 10) and (3, 0, 12) lie under it,
            // and (3, 7, 12) lies above it.
            assertTrue(host.level.isRainingAt(new BlockPos(0, 4, 7)));
            assertFalse(host.level.isRainingAt(new BlockPos(0, 4, 10))); // under the roof group
            assertFalse(host.level.isRainingAt(new BlockPos(3, 0, 12)));
            assertTrue(host.level.isRainingAt(new BlockPos(3, 7, 12)));
        }
        assertTrue(out.stream().anyMatch(l -> l.matches("\\d+ zarith:physics_block 2.50 3.50 5.50 cells 5 fires [1-5]")), out.toString());
        // After 1200 rainy ticks, none of the last three output lines lists fires.
        assertTrue(out.stream().skip(out.size() - 3).noneMatch(l -> l.contains("fires")), out.toString());
    }

    @Test
    void aGroupRoundTripsThroughItsSavedData() throws Exception {
        // Entity 2 is a car built with planks, and entity 4 is later an arrow shot into it; reload
        // 2 saves the car and loads it back as entity 5.
        List<String> out = run("/zarith gravity 0 0 0", "/zarith car manual minecraft:oak_planks",
                "/zarith spawn minecraft:stone 0.5 5 5.5 1", "tick 1", "use 2", "drive 2 0 0 0 0 2", "sneak on", "tick 1",
                "sneak off", "/zarith link weld", "use 2", "use 3", "/zarith link off", "/zarith ignite 8", "look 0 10", "shoot",
                "/zarith explode 0.5 1 2 5 2", "tick 3", "entities", "bodies", "cells 2", "payloads", "reload 2", "entities",
                "cells 5", "tick 1", "entities", "bodies", "/zarith stats", "tick 5", "entities");
        // The payloads report, which ends in " bytes)", splits the output into the state before
        // the reload and the state after it.
        int mark = out.indexOf(out.stream().filter(l -> l.endsWith(" bytes)")).findFirst().orElseThrow());
        List<String> before = out.subList(0, mark), after = out.subList(mark + 1, out.size());
        String car = before.stream().filter(l -> l.startsWith("2 ")).findFirst().orElseThrow();
        assertTrue(car.matches("2 zarith:physics_block .* cells \\d+ fires \\d+ gear 3 steer 0.00"), car);
        // The reloaded group first prints its pose, cells and fires only; gear and steer return
        // once its vehicle is rebuilt.
        has(after, "5 " + car.substring(2, car.indexOf(" gear"))); // pose, cells and fires, before it ticks again
        has(after, " gear 3 steer 0.00"); // once its vehicle is built again
        String body = before.stream().filter(l -> l.startsWith("body of 2 ")).findFirst().orElseThrow();
        String bodyAfter = after.stream().filter(l -> l.startsWith("body of 5 ")).findFirst().orElseThrow();
        assertEquals(body.replaceAll(".* moving", ""), bodyAfter.replaceAll(".* moving", "")); // velocity
        assertEquals(sorted(before, "fire "), sorted(after, "fire "));
        assertEquals(sorted(before, "cell "), sorted(after, "cell "));
        has(after, " - 2 bodies (2 awake), 1 joints, 1 vehicles");
        // Over 5 ticks at 0.74 m/s the arrow moves about 0.74 × 5 / 20 = 0.185 along z, within the
        // bounds checked.
        double moved = at(out, 4)[2] - at(after.subList(0, 4), 4)[2];
        assertTrue(moved > 0.05 && moved < 0.5, out.toString()); // the arrow still moves with the car (at 0.74 m/s)
    }

    /** The lines starting with prefix, sorted; cells without their ids (loading may number them anew). */
    private static List<String> sorted(List<String> out, String prefix) {
        // For "cell " lines, searching for a space from index 5 finds the one after the id, so
        // "cell 1 0 0 1 Block{…}" becomes " 0 0 1 Block{…}".
        return out.stream().filter(l -> l.startsWith(prefix)).map(l -> prefix.equals("cell ") ? l.substring(l.indexOf(' ', 5)) : l)
                .sorted().toList();
    }

    @Test
    void unsupportedPartsBreakOffAndImpactsWearCellsThrough() throws Exception {
        // A three-stone pillar carries two 18-block leaf arms at y 2, and a separate two-glass
        // column stands at z 8.
        List<String> out = run(lines(Stream.of("/zarith gravity 0 0 0"), fill(0, 0, 3, 0, 2, 3, "stone"),
                fill(-18, 2, 3, -1, 2, 3, "oak_leaves"), fill(1, 2, 3, 18, 2, 3, "oak_leaves"), fill(0, 0, 8, 0, 1, 8, "glass"),
                Stream.of("/zarith assemble -18 0 3 18 2 3", "/zarith assemble 0 0 8 0 1 8", "tick 100", "entities",
                        "/zarith explode 0.5 4 8.5 5 30", "tick 1", "/zarith explode 0.5 -3 8.5 5 30", "tick 2", "entities")));
        has(out, "2 zarith:physics_block 0.50 1.50 3.50 cells 5");
        // Each arm breaks off beside the pillar as 17 cells spanning x -18..-2, whose mean is -10,
        // giving a centre of -9.5; the pillar keeps its 3 stones plus the two leaves touching it.
        has(out, "zarith:physics_block -9.50 2.50 3.50 cells 17");
        has(out, "zarith:physics_block 10.50 2.50 3.50 cells 17");
        has(out, "3 zarith:physics_block 0.50 1.00 8.50 cells 2");
        // Blasts above and below the glass column leave group 3 with a single cell.
        assertTrue(out.stream().anyMatch(l -> l.matches("3 zarith:physics_block .* cells 1")), out.toString()); // a cell worn through
    }

    @Test
    void groupsWithTheFloatFlagFloatAndSplash() throws Exception {
        // The water spans y -1..0; only the planks spawned with the float flag stay up, and the
        // other sinks.
        List<String> out = run(lines(fill(-2, -1, 3, 3, 0, 8, "water"), Stream.of("/zarith spawn minecraft:oak_planks 0.5 3 5.5 1 float",
                "/zarith spawn minecraft:oak_planks 1.5 3 5.5 1", "effects on", "tick 30", "effects off", "entities", "tick 200", "entities")));
        has(out, "sound minecraft:entity.generic.splash");
        double[] floating = at(out, 2);
        assertEquals(0.8, floating[1], 0.15); // 60% under a surface at about 0.9
        assertTrue(at(out, 3)[1] < -5, out.toString()); // sank through
    }

    @Test
    void explosionsBreakCellsInReachAndPushTheRest() throws Exception {
        // The planks row is in reach of the blast at z 8.5 and is destroyed; the stone at z 15.5
        // is only pushed along +z.
        List<String> out = run(lines(Stream.of("/zarith gravity 0 0 0"), fill(0, 1, 10, 2, 1, 10, "oak_planks"),
                Stream.of("/zarith assemble 0 1 10 2 1 10", "/zarith spawn minecraft:stone 1.5 1.5 15.5 1", "tick 1",
                        "explode 1.5 1.5 8.5 4", "tick 1", "entities", "bodies")));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("2 ")), out.toString()); // blown to bits
        has(out, "body of 3 775.0 kg at 1.50 1.50 15.54 moving 0.00 0.00 0.75"); // out of its reach to break
    }

    @Test
    void mobsHopOverGroupsInTheirWay() throws Exception {
        // Pausing the physics keeps the wall in place while the zombie walks for 120 ticks from z
        // 7.5 and has to cross it.
        List<String> out = run(lines(Stream.of("/zarith gravity 0 0 0"), fill(-3, 0, 3, 4, 0, 3, "stone"),
                Stream.of("/zarith assemble -3 0 3 4 0 3 collision", "/zarith pause", "spawn minecraft:zombie 0.5 0 7.5",
                        "tick 120", "entities")));
        assertTrue(at(out, 3)[2] < 2, out.toString()); // over the wall, beside the player
    }

    @Test
    void aRepeaterBesideAGroupHearsItSettleOnTheGrid() throws Exception {
        // The group sits beside the repeater, which the redstone block behind it would power; the
        // two block reports show the repeater unpowered after 9 ticks and powered after 3 more.
        List<String> out = run("/zarith gravity 0 0 0", "setblock 0 0 6 minecraft:redstone_block",
                "setblock 0 0 5 minecraft:repeater[facing=south]", "/zarith spawn minecraft:stone 1.5 0.5 5.5", "tick 9",
                "block 0 0 5", "tick 3", "block 0 0 5");
        assertEquals(List.of("Block{minecraft:repeater}[facing=south,powered=false]",
                "Block{minecraft:repeater}[facing=south,powered=true]"), out.subList(2, 4));
    }
}
