/*
 * Runs each /zarith subcommand through HostLines.run, which plays the given lines in a host
 * session and gathers every reply, tick report and entity or body listing into one list of
 * strings. The tests then check that list by index, by line or by pattern. The host player is the
 * first entity, so physics blocks are numbered from 2 in the order they are spawned. Replies show
 * the caps and refusals, the count of bodies, joints and vehicles that /zarith stats reports, and
 * where each command puts its bodies.
 */
package com.brarira.zarith.command;

import static com.brarira.zarith.HostLines.at;
import static com.brarira.zarith.HostLines.has;
import static com.brarira.zarith.HostLines.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.zarith.host.Host;
import com.brarira.zarith.host.HostServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The /zarith commands typed by the host's operator player (standing at 0.5 0 0.5, looking south). */
class ZarithCommandsTest {

    @Test
    void statsShowTheSpaceAndPauseHoldsIt() throws Exception {
        // Only commands, stats, bodies and entities add lines here, so the indices below count
        // those replies in order: /zarith, the spawn, the first stats, and so on.
        List<String> out = run("/zarith", "/zarith spawn minecraft:stone 3 1 3 2", "tick 1", "/zarith stats",
                "/zarith pause", "/zarith stats", "bodies", "tick 5", "bodies", "/zarith resume", "tick 5", "bodies");
        // Before anything is spawned, the bare command answers with the engine line and says
        // nothing is simulated yet.
        assertTrue(out.get(0).matches("Zarith on Jolt .+ - nothing simulated in this dimension yet"), out.get(0));
        assertTrue(out.get(2).contains(" - 2 bodies (2 awake), 0 joints, 0 vehicles, "), out.get(2));
        assertEquals("Physics paused", out.get(3));
        assertTrue(out.get(4).endsWith(", PAUSED"), out.get(4));
        // The bodies listings from before and after five paused ticks are the same lines, so
        // pausing leaves every body where it was.
        assertEquals(out.subList(5, 7), out.subList(7, 9));
        assertEquals("Physics resumed", out.get(9));
        // After the resume, five more ticks change the listing.
        assertTrue(!out.get(10).equals(out.get(7)), out.toString());
    }

    @Test
    void spawnedBlocksFall() throws Exception {
        // The ~ ~5 ~ position is five blocks above the player at 0.5 0 0.5, which is where block 2
        // starts.
        List<String> out = run("/zarith spawn minecraft:stone ~ ~5 ~ 3", "entities", "tick 20", "entities");
        assertEquals("Spawned 3 physics blocks of Stone", out.get(0));
        assertEquals("2 zarith:physics_block 0.50 5.00 0.50 cells 1", out.get(2));
        // Index 1 of at() is the y of that entity. The bound rises with the id, to 0.7, 1.7 and
        // 2.7 for ids 2, 3 and 4, so each block must end well below its start of 5.
        for (int id = 2; id <= 4; id++) assertTrue(at(out, id)[1] < id - 1.3, out.toString());
        // The player stands under the spawn point, so a falling block kills it.
        has(out, "Player was crushed by a physics block");
    }

    @Test
    void spawnTakesFlagsAndRefusesMistakes() throws Exception {
        // The stone line with the unknown flag 'wobbly' spawns nothing, so the first oak plank
        // becomes entity 2 and the glass becomes entity 4.
        List<String> out = run("/zarith spawn minecraft:air", "/zarith spawn minecraft:stone 5 3 5 2 loose wobbly",
                "/zarith spawn minecraft:oak_planks 5 3 5 2 float collision", "/zarith spawn minecraft:glass", "entities");
        assertEquals(List.of("That block has nothing to simulate.", "Unknown flag 'wobbly'; use collision, float and/or loose",
                "Spawned 2 physics blocks of Oak Planks (solid, floating)", "Spawned 1 physics block of Glass"), out.subList(0, 4));
        // The oak planks were placed at block x 5, so their centre lies at 5.5.
        assertEquals(5.5, at(out, 2)[0], 1e-9);
        assertEquals(3.5, at(out, 4)[2], 1e-9); // three blocks in front of the eye
    }

    @Test
    void physicifyTurnsWorldBlocksIntoBodiesWithinItsCaps() throws Exception {
        // The second box gives its corners high first, and the reply counts no blocks for it.
        List<String> out = run("/zarith physicify -1 -1 -1 1 -1 1", "/zarith physicify 1 -1 1 -1 -1 -1",
                "/zarith physicify 0 -30 0 30 -1 30", "/zarith physicify 3 -2 3 4 -1 4 float",
                "/zarith physicify 0 -12 10 19 -2 29");
        // The third box is 31 by 30 by 31, which is 28830 blocks and over the 16384 limit, so it
        // is refused as a whole. The float box is 2 by 2 by 2, giving 8.
        assertEquals(List.of("Physicified 9 blocks", "Physicified 0 blocks",
                "That box holds 28830 blocks; the limit is 16384", "Physicified 8 blocks (floating)",
                "Physicified 4096 blocks"), out);
    }

    @Test
    void assembleMakesOneBodyWithinItsCap() throws Exception {
        // The first box is 3 by 2 by 3, so it holds 18 blocks. The second is 61 by 60 by 61, which
        // is 223260 and over the 131072 cap. The third lies above the ground, so it has nothing
        // solid to assemble.
        List<String> out = run("/zarith assemble 2 -2 2 4 -1 4", "/zarith assemble 0 -60 0 60 -1 60",
                "/zarith assemble 0 5 0 3 7 3", "/zarith assemble 10 -14 0 59 -1 49 collision", "tick 1", "/zarith stats", "entities");
        assertEquals(List.of("Assembled 18 blocks into one body", "That box holds 223260 blocks; the limit is 131072",
                "Nothing solid in that box to assemble", "Assembled 32768 blocks into one body (solid)"), out.subList(0, 4));
        has(out, " - 2 bodies ");
        // The body stands at the centre of the box, which spans 2 to 5 in x and z and -2 to 0 in
        // y, giving 3.5, -1 and 3.5.
        has(out, "2 zarith:physics_block 3.50 -1.00 3.50 cells 18");
        // The large body's centre is likewise the middle of x 10 to 60, y -14 to 0 and z 0 to 50,
        // which is 35, -7 and 25.
        has(out, "3 zarith:physics_block 35.00 -7.00 25.00 cells 32768");
    }

    @Test
    void ropesRunHalfABlockToSixtyFour() throws Exception {
        List<String> out = run("/zarith rope 0 5 0 0 5.5 0", "/zarith rope 0 5 0 0.2 5 0.2", "/zarith rope 0 5 0 64 5 0",
                "/zarith rope 0 5 0 64.6 5 0", "tick 1", "/zarith stats");
        assertEquals(List.of("Hung a rope of 1 Iron Chain link", "A rope runs 0.5 to 64 blocks; that one would be 0.4",
                "Hung a rope of 64 Iron Chain links", "A rope runs 0.5 to 64 blocks; that one would be 64.1"), out.subList(0, 4));
        // The first rope's single link plus the 64 links of the third rope make 65 bodies; the two
        // refused ropes add none.
        has(out, " - 65 bodies ");
    }

    @Test
    void ropeEndsArePinnedUnlessLoose() throws Exception {
        List<String> out = run("/zarith rope 0 5 0 4 5 0", "tick 1", "/zarith stats",
                "/zarith rope 0 8 3 0 8 6 minecraft:oak_planks loose", "tick 1", "/zarith stats");
        // The pinned rope of 4 bodies has 5 joints: 3 between its links and one pin at each end.
        has(out, "4 bodies (4 awake), 5 joints");
        has(out, "Hung a rope of 3 Oak Planks links (loose)");
        // The loose rope adds its 3 links and only the 2 joints between them, with no pins, giving
        // 7 bodies and 7 joints.
        has(out, "7 bodies (7 awake), 7 joints");
    }

    @Test
    void clothHangsALatticeInFront() throws Exception {
        List<String> out = run("/zarith cloth", "/zarith cloth 17 4", "/zarith cloth 2 3 minecraft:white_wool float",
                "tick 1", "/zarith stats", "entities");
        // With no size given, the cloth is 4 by 4 of White Carpet. A width of 17 fails the
        // argument's limit of 16 before the command runs.
        assertEquals(List.of("Hung a 4 by 4 cloth of White Carpet", "Integer must not be more than 16, found 17 at position 13: ...ith cloth <--[HERE]",
                "Hung a 2 by 3 cloth of White Wool (floating)"), out.subList(0, 3));
        // 16 cells from the default cloth plus 6 from the 2 by 3 cloth make 22 bodies.
        has(out, " - 22 bodies ");
        // Every cell of both cloths, entities 2 to 23, hangs in the same plane at z 3.5, ahead of
        // the player who faces +z.
        for (int id = 2; id < 24; id++) assertEquals(3.5, at(out, id)[2], 1e-6);
    }

    @Test
    void vehiclesStandFiveBlocksAhead() throws Exception {
        // The air car is refused, so the three vehicles are the car (entity 2), the manual stone
        // car (3) and the motorcycle (4).
        List<String> out = run("/zarith car", "/zarith car manual minecraft:stone", "/zarith car minecraft:air",
                "/zarith motorcycle", "tick 1", "/zarith stats", "entities");
        has(out, "R and V to change gear");
        has(out, "That block has nothing to simulate.");
        has(out, " - 3 bodies (3 awake), 0 joints, 3 vehicles");
        // The player stands at z 0.5, so z 5.5 is five blocks ahead.
        has(out, "2 zarith:physics_block 0.50 1.70 5.50 cells 21");
        has(out, "4 zarith:physics_block 0.50 1.20 5.50 cells 3");
    }

    @Test
    void explodePushesBodiesInReach() throws Exception {
        // The first explode runs before anything exists, so it reaches nothing. Gravity is then
        // set to zero so that only the blast moves a body.
        List<String> out = run("/zarith explode", "/zarith gravity 0 0 0", "/zarith spawn minecraft:stone 0 1 3 1",
                "/zarith spawn minecraft:stone 20 1 0 1", "tick 1", "/zarith explode 0 1 1", "bodies");
        assertEquals("Blasted 0 physics objects", out.get(0));
        has(out, "Blasted 1 physics objects");
        // The stone two and a half blocks from the blast point is set moving; the one about 20
        // blocks away keeps a velocity of zero.
        has(out, "body of 2 775.0 kg at 0.50 1.00 3.50 moving 0.00 2.00 8.00 awake");
        has(out, "body of 3 775.0 kg at 20.50 1.00 0.50 moving 0.00 0.00 0.00");
    }

    @Test
    void igniteSetsWoodAlightAndFireEatsCells() throws Exception {
        // The car is entity 2, the stone 3 and the planks 4. The player moves to 0.5 0 3.5 before
        // igniting, leaving the planks at 12 out of reach.
        List<String> out = run("/zarith gravity 0 0 0", "/zarith car", "/zarith spawn minecraft:stone 0 1 2 1",
                "/zarith spawn minecraft:oak_planks 12 1 0 1", "tick 1", "move 0.5 0 3.5", "/zarith ignite 2",
                "tick 300", "entities");
        // Gravity, car, two spawns and then the ignite reply: tick and move add no lines, so
        // ignite is index 4.
        assertEquals("Set 1 block groups alight", out.get(4));
        has(out, "3 zarith:physics_block 0.50 1.00 2.50 cells 1"); // stone does not burn
        has(out, "4 zarith:physics_block 12.50 1.00 0.50 cells 1"); // out of reach
        // The car spawns with 21 cells, as the vehicle test shows, so a count of 20 or fewer means
        // fire has eaten at least one.
        assertTrue(out.stream().anyMatch(l -> l.matches("2 zarith:physics_block .* cells (1?[0-9]|20)\\b.*")), out.toString());
    }

    @Test
    void gravityCanBeSetAndReset() throws Exception {
        List<String> out = run("/zarith gravity 0 5 0", "/zarith spawn minecraft:stone 3 1 3 1", "tick 10", "bodies",
                "/zarith gravity reset", "/zarith stats");
        // The set gravity is echoed to two places, the reset gravity to -9.81 and the stats line
        // to one place, -9.8.
        has(out, "Gravity here is now (0.0, 5.0, 0.0) m/s²");
        has(out, "moving 0.00 2.47 0.00");
        has(out, "Gravity here is now (0.0, -9.81, 0.0) m/s²");
        has(out, "gravity (0.0, -9.8, 0.0)");
    }

    @Test
    void clearRemovesWithinItsRadius() throws Exception {
        // The two stones at x 2 lie within the radius of 4, and the one at x 20 does not.
        List<String> out = run("/zarith spawn minecraft:stone 2 1 0 2", "/zarith spawn minecraft:stone 20 1 0 1",
                "/zarith clear 4", "entities", "/zarith clear", "entities");
        assertEquals(List.of("Spawned 2 physics blocks of Stone", "Spawned 1 physics block of Stone", "Removed 2 physics blocks",
                "1 minecraft:player 0.50 0.00 0.50", "4 zarith:physics_block 20.50 1.00 0.50 cells 1"), out.subList(0, 5));
        // A clear with no radius still removes the stone 20 blocks away.
        assertEquals(List.of("Removed 1 physics blocks", "1 minecraft:player 0.50 0.00 0.50"), out.subList(5, 7));
    }

    @Test
    void onlyGameMastersSeeTheCommand() throws Exception {
        // Host.server also takes out::add, so any line it emits lands in the same list the
        // assertions read.
        List<String> out = new ArrayList<>();
        try (HostServer host = Host.server(out::add)) {
            // At permission level 1 the command is not found; at level 2 it answers.
            host.player.permissionLevel = 1;
            Host.run(host, "/zarith", out::add);
            host.player.permissionLevel = 2;
            Host.run(host, "/zarith", out::add);
        }
        assertTrue(out.get(0).startsWith("Unknown or incomplete command"), out.toString());
        assertTrue(out.get(1).startsWith("Zarith on Jolt"), out.toString());
    }
}
