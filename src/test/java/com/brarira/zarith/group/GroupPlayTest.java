/*
 * End-to-end tests that feed scripted lines to a host through HostLines.run and check the printed
 * lines for how group entities react to a player's mining, tool use, fire, pushing, landing,
 * driving and shooting. Every script first sets gravity to zero, so groups stay where they are put
 * unless an action moves them. Entity lines begin with the entity id, with the player as 1 and
 * groups from 2, followed by type and position.
 */
package com.brarira.zarith.group;

import static com.brarira.zarith.HostLines.at;
import static com.brarira.zarith.HostLines.has;
import static com.brarira.zarith.HostLines.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Jobs 17 to 22: what the player's client sends about groups, and what it does to them (gravity off). */
class GroupPlayTest {

    @Test
    void miningACellDropsItWearsTheToolAndSplitsTheGroup() throws Exception {
        // The three stones are assembled into one group; mining its middle cell leaves two
        // one-cell groups at z 2.5 and 4.5 and drops an item between them.
        List<String> out = run("/zarith gravity 0 0 0", "setblock 0 0 2 minecraft:stone", "setblock 0 0 3 minecraft:stone",
                "setblock 0 0 4 minecraft:stone", "/zarith assemble 0 0 2 0 0 4", "tick 1", "hold minecraft:iron_pickaxe",
                "cells 2", "mine 2 1", "mine 2 0", "tick 1", "entities");
        has(out, "cell 1 0 0 1 Block{minecraft:stone}");
        // Only one of the two mine lines took effect, so the pickaxe wore just once.
        has(out, "1 minecraft:player 0.50 0.00 0.50 holding 1 minecraft:iron_pickaxe (worn 1)");
        has(out, "2 zarith:physics_block 0.50 0.50 2.50 cells 1"); // the second mine came too soon
        has(out, "4 zarith:physics_block 0.50 0.50 4.50 cells 1");
        // A regex is used because the dropped item lands at a fractional offset that isn't fixed.
        assertTrue(out.stream().anyMatch(l -> l.matches("3 minecraft:item 0\\.\\d+ 0\\.\\d+ 3\\.\\d+ 1 minecraft:stone")), out.toString());
    }

    @Test
    void anAxeStripsACellAndFlintAndSteelLightsOne() throws Exception {
        // The log, stone and planks groups get ids 2, 3 and 4; the axe strips only the log, and
        // the flint and steel lights only the planks.
        List<String> out = run("/zarith gravity 0 0 0", "/zarith spawn minecraft:oak_log 0.5 0.5 2.5",
                "/zarith spawn minecraft:stone 2.5 2.5 2.5", "/zarith spawn minecraft:oak_planks 0.5 2.5 2.5", "tick 1",
                "hold minecraft:iron_axe", "use 2 0", "use 4 0", "hold minecraft:flint_and_steel", "use 3 0", "use 4 0",
                "cells 2", "cells 4", "entities");
        has(out, "cell 0 0 0 0 Block{minecraft:stripped_oak_log}");
        has(out, "cell 0 0 0 0 Block{minecraft:oak_planks}");
        has(out, "fire 0 0 -1"); // on the face towards the player
        // An exact match rules out any " fires" suffix on the stone group.
        assertTrue(out.contains("3 zarith:physics_block 2.50 2.50 2.50 cells 1"), out.toString()); // stone does not light
        has(out, "4 zarith:physics_block 0.50 2.50 2.50 cells 1 fires 1");
        // Two sparks, one on stone and one on planks, give a wear of 2.
        has(out, "holding 1 minecraft:flint_and_steel (worn 2)"); // a spark on stone wears it too
    }

    @Test
    void aFireCanBePutOut() throws Exception {
        // The first putout names a face without fire and changes nothing; the second names the
        // burning face, and with effects on the event line is captured.
        List<String> out = run("/zarith gravity 0 0 0", "/zarith spawn minecraft:oak_planks 0.5 1.5 2.5", "tick 1",
                "hold minecraft:flint_and_steel", "use 2 0", "putout 2 0 1 0", "entities", "effects on",
                "putout 2 0 0 -1", "effects off", "entities");
        has(out, "2 zarith:physics_block 0.50 1.50 2.50 cells 1 fires 1");
        has(out, "event 1009 0 1 1 0"); // the fire was put out with its sound
        // The final entities report ends with the group no longer listing fires.
        assertEquals("2 zarith:physics_block 0.50 1.50 2.50 cells 1", out.get(out.size() - 1));
    }

    @Test
    void walkingIntoAGroupPushesItAndLandingOnOnePressesIt() throws Exception {
        // Groups 2 and 3 take collisions; group 4 doesn't, so pushing it has no effect.
        List<String> out = run("/zarith gravity 0 0 0", "/zarith spawn minecraft:stone 0.5 0.5 1.5 1 collision",
                "/zarith spawn minecraft:oak_planks 5.5 0.5 5.5 1 collision", "/zarith spawn minecraft:stone 0.5 0.5 9.5 1",
                "tick 1", "push 2 0 1", "push 2 0 1", "push 4 0 1", "move 5.5 1 5.5", "land 3 10", "tick 1", "bodies");
        // Two pushes within one tick move the group as one push.
        has(out, "body of 2 775.0 kg at 0.50 0.50 1.53 moving 0.00 0.00 0.63"); // one push a tick
        has(out, "body of 3 950.0 kg at 5.50 0.46 5.50 moving 0.00 -0.74 0.00");
        has(out, "body of 4 775.0 kg at 0.50 0.50 9.50 moving 0.00 0.00 0.00"); // out of touch
    }

    @Test
    void aRiderDrivesShiftsGearsAndSneaksOut() throws Exception {
        // Index-based assertions depend on the exact number of lines each earlier command prints.
        List<String> out = run("/zarith gravity 0 0 0", "/zarith car manual", "tick 1", "use 2", "tick 1", "entities",
                "drive 2 1 1 0 0 2", "tick 10", "entities", "drive 2 0 -1 0 0 -4", "tick 10", "entities", "payloads",
                "sneak on", "tick 1", "entities");
        assertTrue(out.get(2).startsWith("1 minecraft:player 0.50 1.70 5.00 riding "), out.get(2));
        has(out, "2 zarith:physics_block 0.50 1.70 5.50 cells 21 gear 3 steer -0.55");
        has(out, "2 zarith:physics_block 0.50 1.70 5.50 cells 21 gear -1 steer 0.55");
        assertEquals("45 payloads to the client (2815 bytes)", out.get(8)); // a pose and the wheels each tick while driven
        // After sneaking, the player line loses its "riding" part.
        assertEquals("1 minecraft:player 0.50 1.70 5.00", out.get(9));
    }

    /** A rider whose client sends no vehicle input (it lacks the mod) drives from its movement keys. */
    @Test
    void aRiderWithoutVehicleInputDrivesFromItsMovementKeys() throws Exception {
        // Holding forward and right keeps gear at 0 but steers; the bare "input" line releases the
        // keys and the steering returns to 0.00.
        List<String> out = run("/zarith gravity 0 0 0", "/zarith car", "tick 1", "use 2", "input forward right", "tick 10",
                "entities", "input", "tick 10", "entities");
        has(out, "2 zarith:physics_block 0.50 1.70 5.50 cells 21 gear 0 steer -0.55");
        has(out, "2 zarith:physics_block 0.50 1.70 5.50 cells 21 gear 0 steer 0.00");
    }

    @Test
    void arrowsStickInGroupsAndMoveWithThem() throws Exception {
        List<String> out = run("/zarith gravity 0 0 0", "/zarith spawn minecraft:oak_planks 0.5 1.5 4.5 1", "tick 1",
                "shoot", "tick 3", "entities", "/zarith explode 0.5 1.5 3 2 1", "tick 10", "entities", "/zarith clear",
                "tick 3", "entities");
        // The subList bounds choose the entity report printed at a given point in the script:
        // before the blast, after it, and after clearing.
        double[] arrow = at(out.subList(0, 5), 3), group = at(out.subList(0, 5), 2);
        assertEquals(3.95, arrow[2], 0.01); // its tip in the group's north face
        double[] arrowThen = at(out.subList(0, 9), 3), groupThen = at(out.subList(0, 9), 2);
        assertTrue(groupThen[2] - group[2] > 0.1, out.toString());
        // The arrow moved the same distance along z as the group, within 0.05, so it is carried
        // with it.
        assertEquals(groupThen[2] - group[2], arrowThen[2] - arrow[2], 0.05);
        assertTrue(at(out, 3)[1] < arrowThen[1], out.toString()); // let go when the group went
    }
}
