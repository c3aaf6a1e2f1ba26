package com.brarira.zarith.client;

import static com.brarira.zarith.HostLines.fill;
import static com.brarira.zarith.HostLines.has;
import static com.brarira.zarith.HostLines.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The client jobs through the host's integrated client (this JVM's side is CLIENT). The player's
 * client is entity 2, so the first group is 3; the player stands at 0.5 0 0.5 looking south.
 */
class ClientJobsTest {
    /** A 3x2x2 box of stone taken out of the ground, its top at y = 0, held still. */
    private static final String[] BOX = {"/zarith gravity 0 0 0", "/zarith assemble 0 -2 3 2 -1 4 collision", "tick 2"};

    private static String[] with(String[] first, String... then) {
        String[] all = java.util.Arrays.copyOf(first, first.length + then.length);
        System.arraycopy(then, 0, all, first.length, then.length);
        return all;
    }

    private static void hasLine(List<String> out, String regex) {
        assertTrue(out.stream().anyMatch(line -> line.matches(regex)), "no line like '" + regex + "' in " + out);
    }

    /** Job 31: mesh faces (culled by neighbours, then by the side the camera is on), wheels, fires, crack and outline. */
    @Test
    void groupsAreDrawn() throws Exception {
        List<String> out = run(with(BOX, "frame", "move 1.5 0 6", "tick 1", "frame", "aim 180 47", "key attack down",
                "tick 5", "frame", "key attack up", "/zarith car", "/zarith ignite 20", "tick 20", "frame"));
        has(out, "3 zarith:physics_block at 0.00 -2.00 3.00 drew geometry solid_moving_block 26 quads"); // south faces turned away
        has(out, "3 zarith:physics_block at 0.00 -2.00 3.00 drew geometry solid_moving_block 32 quads");
        hasLine(out, "3 zarith:physics_block .* drew geometry solid_moving_block 32 quads, breaking stage \\d 6 quads, outline lines_translucent 1 boxes");
        hasLine(out, "5 zarith:physics_block .* model black_concrete 48 quads in 8 submits.*, block fire \\d+ blocks.*"); // 4 wheels, each twice
    }

    /** Job 32: aim, hold attack to mine, axe and flint and steel, put a fire out, throw and drop a held group. */
    @Test
    void cellsAreAimedMinedUsedAndPutOut() throws Exception {
        List<String> out = run(with(BOX, "move 1.5 0 6", "tick 1", "aim 180 47", "key attack down", "tick 45",
                "key attack up", "entities", "setblock 6 0 3 minecraft:oak_log", "setblock 7 0 3 minecraft:oak_planks",
                "/zarith assemble 6 0 3 7 0 3", "move 7 0 6", "tick 1", "hold minecraft:iron_axe", "aim 170 20",
                "click use", "tick 2", "hold minecraft:flint_and_steel", "aim 170 20", "click use", "tick 2", "entities",
                "aim 180 20", "click attack", "tick 2", "entities", "/zarith drag on", "use 7", "tick 2", "click attack",
                "tick 3", "bodies"));
        has(out, "3 zarith:physics_block aimed at cell 10 (1, 1, 1) Stone");
        hasLine(out, "3 zarith:physics_block 1.50 -1.00 4.00 cells 11.*");
        hasLine(out, "\\d+ minecraft:item 1.50 -0.50 4.50 1 minecraft:stone");
        has(out, "7 zarith:physics_block aimed at cell 0 (0, 0, 0) Stripped Oak Log");
        hasLine(out, "7 zarith:physics_block .* cells 2 fires 1.*");
        has(out, "7 zarith:physics_block aimed at fire at 0 0 1");
        hasLine(out, "7 zarith:physics_block .* cells 2$");
        hasLine(out, "body of 7 .* moving -?0.00 -6.81 -18.70 awake"); // thrown along the look
    }

    /** Job 33: a group moves between its pose messages, and carries the player standing on it. */
    @Test
    void groupsMoveAndCarryThePlayer() throws Exception {
        List<String> out = run("/zarith gravity 0 0 0", "/zarith assemble -1 -1 -1 1 -1 1 collision", "tick 2",
                "/zarith gravity 2 0 0", "tick 20", "frame 0", "frame 1", "tick 20", "entities");
        has(out, "3 zarith:physics_block at -0.27 -1.00 -1.00 drew"); // two ticks behind the server's -0.09
        has(out, "3 zarith:physics_block at -0.18 -1.00 -1.00 drew");
        hasLine(out, "1 minecraft:player 4.04 0.00 0.50.*");
        hasLine(out, "3 zarith:physics_block 4.23 -0.50 0.50 cells 9.*");
    }

    /** Job 20 from the client: the player walks with the forward key into a solid group, which the mod pushes along the look. */
    @Test
    void walkingIntoAGroupPushesIt() throws Exception {
        List<String> out = run("/zarith gravity 0 0 0", "setblock 0 0 2 minecraft:stone", "setblock 0 1 2 minecraft:stone",
                "/zarith assemble 0 0 2 0 1 2 collision", "tick 10", "entities", "key forward down", "tick 20", "entities");
        has(out, "3 zarith:physics_block 0.50 1.00 2.50 cells 2"); // still while the key is up
        hasLine(out, "1 minecraft:player 0.50 0.00 1\\.[6-9]\\d.*");
        hasLine(out, "3 zarith:physics_block 0.50 1.00 3\\.\\d+ cells 2");
    }

    /** Job 34: in a manual car, R and V shift gears on the server, and the dashboard shows the gear. */
    @Test
    void gearKeysShiftAndTheDashboardShows() throws Exception {
        List<String> out = run("/zarith gravity 0 0 0", "/zarith car manual", "tick 1", "use 3", "tick 1", "key R down",
                "key R up", "tick 2", "key R down", "key R up", "tick 2", "entities", "key V down", "key V up", "tick 2",
                "entities", "key forward down", "tick 62");
        hasLine(out, "3 zarith:physics_block .* gear 3 .*");
        hasLine(out, "3 zarith:physics_block .* gear 2 .*");
        hasLine(out, "hud: .* gear 2 .*");
    }

    /** Job 35: burning groups smoke and crackle; rain lands on a group's top, and not on the ground it covers. */
    @Test
    void effectsOfFireAndRain() throws Exception {
        List<String> out = run("/zarith gravity 0 0 0", "setblock 0 3 3 minecraft:oak_planks", "setblock 1 3 3 minecraft:oak_planks",
                "setblock 0 3 4 minecraft:oak_planks", "setblock 1 3 4 minecraft:oak_planks", "/zarith assemble 0 3 3 1 3 4",
                "/zarith ignite 20", "tick 200", "fx", "/zarith clear", "rain on",
                "/zarith assemble -1 -1 -1 1 -1 1 collision", "tick 40", "fx");
        hasLine(out, "fx: particle minecraft:campfire_cosy_smoke x\\d+, particle minecraft:large_smoke x\\d+, sound minecraft:block.fire.ambient x\\d+");
        int onTop = Integer.parseInt(out.get(out.size() - 1).replace("fx: particle minecraft:rain x", ""));
        assertTrue(onTop > 0 && onTop < 200, out.toString()); // one column in five a tick, not the ground's nine a tick
    }

    /** Job 36: sky light and shade under and in a group at rest; rain stops on its top. */
    @Test
    void shadeAndWeatherUnderGroups() throws Exception {
        List<String> out = run("/zarith gravity 0 0 0", "setblock 0 3 0 minecraft:oak_planks", "setblock 1 3 0 minecraft:oak_planks",
                "setblock 0 3 1 minecraft:oak_planks", "/zarith assemble 0 3 0 1 3 1 collision", "tick 30", "light 0 1 0",
                "light 0 3 0", "light 3 1 0", "rain on", "tick 1", "frame");
        has(out, "light at 0 1 0: sky 14 block 0, shade 1.0");
        has(out, "light at 0 3 0: sky 14 block 0, shade 0.2");
        has(out, "light at 3 1 0: sky 15 block 0, shade 1.0");
        has(out, "rain -1 -1 down to 0, -1 0 down to 0, -1 1 down to 0, 0 -1 down to 0, 0 0 down to 4, 0 1 down to 4, 1 -1 down to 0, 1 0 down to 4");
        // Under a 33 by 33 plate the centre lies 16 blocks in from the rim: no sky light there.
        String[] plate = fill(-16, 3, -16, 16, 3, 16, "oak_planks").toArray(String[]::new);
        has(run(with(plate, "/zarith gravity 0 0 0", "/zarith assemble -16 3 -16 16 3 16 collision", "tick 30", "light 0 1 0")),
                "light at 0 1 0: sky 0 block 0");
    }
}
