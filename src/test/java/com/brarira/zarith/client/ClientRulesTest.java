package com.brarira.zarith.client;

import static com.brarira.zarith.HostLines.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brarira.zarith.api.ZarithSolids;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.host.Host;
import com.brarira.zarith.host.HostServer;
import java.util.List;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Rules the client jobs rest on: mesh culling, picking the nearest cell. */
class ClientRulesTest {
    /** A session with the given lines run, and the one group its client holds. */
    private static BlockGroupEntity group(HostServer host, String... lines) {
        for (String line : lines) Host.run(host, line, System.out::println);
        return (BlockGroupEntity) ZarithSolids.in(host.client.level).iterator().next();
    }

    private static int faces(BlockGroupEntity group) {
        int n = 0;
        for (List<GroupMesh.Quad>[] layer : GroupMesh.get(group).layers) {
            for (List<GroupMesh.Quad> quads : layer) n += quads == null ? 0 : quads.size();
        }
        return n;
    }

    @Test
    void aCarpetDoesNotCullItsNeighboursFace() throws Exception {
        try (HostServer host = Host.server(line -> {})) {
            // A carpet does not hide the stone's face toward it; the stone hides the carpet's.
            BlockGroupEntity pair = group(host, "setblock 0 1 3 minecraft:stone", "setblock 1 1 3 minecraft:white_carpet",
                    "/zarith assemble 0 1 3 1 1 3", "tick 1");
            assertEquals(6 + 5, faces(pair));
            // The stone turned carpet: the neighbouring carpet's face toward it shows again.
            pair.grid().setState(pair.grid().liveAt(0, 0, 0), Blocks.WHITE_CARPET.defaultBlockState());
            assertEquals(6 + 6, faces(pair));
        }
    }

    /** Looking east and down at a row of cells, the first top face the ray crosses is picked; a block in front wins. */
    @Test
    void pickingTakesTheNearestCellAlongTheRay() throws Exception {
        List<String> out = run("/zarith gravity 0 0 0", "/zarith assemble -2 -1 0 3 -1 0 collision", "tick 1", "aim -90 45",
                "aim -90 60", "aim -90 80", "aim 90 45", "setblock 1 0 0 minecraft:stone", "aim -90 45");
        assertEquals(List.of("3 zarith:physics_block aimed at cell 4 (4, 0, 0) Stone", // eye 0.5 1.62: y = 0 at x = 2.12
                "3 zarith:physics_block aimed at cell 3 (3, 0, 0) Stone", // x = 1.44
                "3 zarith:physics_block aimed at cell 2 (2, 0, 0) Stone", // x = 0.79
                "3 zarith:physics_block aimed at cell 0 (0, 0, 0) Stone", // x = -1.12
                "aimed at block 1 0 0 Stone"), out.subList(2, 7));
    }
}
