/*
 * Unit tests for BlockGrid's id, removal and restore rules, and for its face-joined components,
 * merged boxes, bounds, network copy and subsets. Each test builds a fresh grid, so no state
 * carries between tests. The assertions pin exact ids, which shows that ids are handed out in
 * order of addition.
 */
package com.brarira.zarith.group;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The rules every caller of BlockGrid relies on. */
class BlockGridTest {

    /**
     * Two distinct states, so assertSame can tell which one a cell holds.
     */
    static final BlockState STONE = Blocks.STONE.defaultBlockState();
    static final BlockState PLANKS = Blocks.OAK_PLANKS.defaultBlockState();

    @Test
    void idsAreDenseNeverReusedAndRemovalKeepsTheCell() {
        BlockGrid grid = new BlockGrid();
        // add returns the new cell's id: 0, then 1, then -1 when a live cell already holds the
        // spot.
        assertEquals(0, grid.add(0, 0, 0, STONE, CellKind.SOLID));
        assertEquals(1, grid.add(1, 0, 0, PLANKS, CellKind.LOOSE));
        assertEquals(-1, grid.add(1, 0, 0, STONE, CellKind.SOLID), "spot taken");
        // remove reports true only on the first call; the second call finds the cell already dead.
        assertTrue(grid.remove(0));
        assertFalse(grid.remove(0), "already dead");
        assertSame(STONE, grid.state(0), "a dead cell stays readable");

        // The freed spot takes a new id; the dead one can't come back over it.
        assertEquals(2, grid.add(0, 0, 0, PLANKS, CellKind.SOLID));
        // Restoring id 0 while id 2 lives at (0, 0, 0) leaves id 2 there; only after id 2 is
        // removed does restore(0) take the spot back.
        grid.restore(0);
        assertEquals(2, grid.liveAt(0, 0, 0));
        grid.remove(2);
        grid.restore(0);
        assertEquals(0, grid.liveAt(0, 0, 0));
    }

    @Test
    void liveAtAnswersAnyCoordinates() {
        BlockGrid grid = new BlockGrid();
        // Negative coordinates must be stored and found like any others.
        grid.add(-1, -1, -1, STONE, CellKind.SOLID);
        assertEquals(0, grid.liveAt(-1, -1, -1));
        // Same low bits as (-1, -1, -1), far away.
        assertEquals(-1, grid.liveAt(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE));
        // Far-off lookups must compare full coordinates, so a key that agrees only in some bits
        // never returns a cell.
        assertEquals(-1, grid.liveAt(Integer.MIN_VALUE, 0, Integer.MIN_VALUE));
    }

    @Test
    void componentsJoinThroughFacesOnly() {
        BlockGrid grid = new BlockGrid();
        grid.add(0, 0, 0, STONE, CellKind.SOLID);
        grid.add(1, 0, 0, STONE, CellKind.SOLID);
        // (2, 1, 0) meets (1, 0, 0) only along an edge, so it forms its own part, listed after the
        // part holding ids 0 and 1.
        int edge = grid.add(2, 1, 0, STONE, CellKind.SOLID);
        List<IntList> parts = grid.components();
        assertEquals(2, parts.size());
        assertEquals(IntArrayList.of(edge), parts.get(1));

        // A LOOSE cell still joins parts: (2, 0, 0) shares a face with both (1, 0, 0) and (2, 1,
        // 0).
        int bridge = grid.add(2, 0, 0, STONE, CellKind.LOOSE);
        assertEquals(1, grid.components().size());
        assertEquals(4, grid.components().get(0).size());
        grid.remove(bridge);
        assertEquals(2, grid.components().size());
    }

    @Test
    void mergedBoxesJoinEqualKindAndDensity() {
        BlockGrid grid = new BlockGrid();
        // Counting x down makes (2, 0, 0) the first cell added, so merging can't rely on the first
        // cell being the low corner.
        for (int x = 2; x >= 0; x--) {   // the first cell isn't a corner
            for (int z = 0; z < 2; z++) grid.add(x, 0, z, STONE, CellKind.SOLID);
        }
        // A 3x1x2 slab is one box.
        List<BlockGrid.Box> boxes = grid.mergedBoxes(id -> true, id -> 1F);
        // Box takes min x, y, z, then exclusive max x, y, z, density and kind; six cells give 0..3
        // by 0..1 by 0..2.
        assertEquals(List.of(new BlockGrid.Box(0, 0, 0, 3, 1, 2, 1F, CellKind.SOLID)), boxes);

        // A denser x = 2 column, a soft row beside the slab and an excluded cell: none of them join.
        grid.add(0, 0, 2, STONE, CellKind.SOFT);
        grid.add(1, 0, 2, STONE, CellKind.SOFT);
        int excluded = grid.add(-1, 0, 0, STONE, CellKind.SOLID);
        // The first predicate excludes a cell and the second gives each cell's density; cells with
        // density 2 at x = 2 must not merge with density-1 cells.
        boxes = grid.mergedBoxes(id -> id != excluded, id -> grid.x(id) == 2 ? 2F : 1F);
        assertEquals(3, boxes.size());
        assertTrue(boxes.contains(new BlockGrid.Box(0, 0, 0, 2, 1, 2, 1F, CellKind.SOLID)));
        assertTrue(boxes.contains(new BlockGrid.Box(2, 0, 0, 3, 1, 2, 2F, CellKind.SOLID)));
        assertTrue(boxes.contains(new BlockGrid.Box(0, 0, 2, 2, 1, 3, 1F, CellKind.SOFT)));

        // Dead cells leave a hole the boxes go around.
        grid.remove(grid.liveAt(1, 0, 0));
        // Summing box volumes checks coverage without fixing how the hole splits the boxes: the
        // 6-cell slab less (1, 0, 0) is 5, plus the 2 soft cells gives 7.
        double volume = 0;
        for (BlockGrid.Box b : grid.mergedBoxes(id -> id != excluded, id -> 1F)) {
            volume += (b.maxX() - b.minX()) * (b.maxY() - b.minY()) * (b.maxZ() - b.minZ());
        }
        assertEquals(7, volume);
    }

    @Test
    void boundsAreExclusiveAndFollowTheVersion() {
        BlockGrid grid = new BlockGrid();
        // An empty grid reports all zeros.
        assertArrayEquals(new int[6], grid.bounds());
        grid.add(-1, 0, 0, STONE, CellKind.SOLID);
        int far = grid.add(2, 3, 4, STONE, CellKind.LOOSE);
        // Mins are inclusive and maxes exclusive: cells at (-1, 0, 0) and (2, 3, 4) give {-1, 0,
        // 0, 3, 4, 5}.
        assertArrayEquals(new int[] {-1, 0, 0, 3, 4, 5}, grid.bounds());
        grid.remove(far);
        // Removing the far cell shrinks the bounds to the one remaining cell, and restoring it
        // grows them back.
        assertArrayEquals(new int[] {-1, 0, 0, 0, 1, 1}, grid.bounds());
        grid.restore(far);
        assertArrayEquals(new int[] {-1, 0, 0, 3, 4, 5}, grid.bounds());
    }

    @Test
    void networkCopyKeepsIdsAndHoles() {
        BlockGrid grid = new BlockGrid();
        grid.add(0, 0, 0, STONE, CellKind.SOLID);
        grid.add(-3, 5, 2, PLANKS, CellKind.LOOSE);
        grid.add(1, 0, 0, PLANKS, CellKind.SOFT);
        grid.remove(1);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // read must consume exactly the bytes write produced, leaving none behind.
        grid.write(buf);
        BlockGrid copy = BlockGrid.read(buf);
        assertEquals(0, buf.readableBytes());
        // idLimit counts the dead id 1 as well, so ids keep their numbers in the copy.
        assertEquals(3, copy.idLimit());
        assertEquals(IntArrayList.of(0, 2), copy.liveIds());
        // Position, state and kind are copied for the dead cell too, which is what lets restore
        // work on the copy.
        for (int id = 0; id < 3; id++) {
            assertEquals(grid.pos(id), copy.pos(id));
            assertSame(grid.state(id), copy.state(id));
            assertEquals(grid.kind(id), copy.kind(id));
        }
        assertEquals(2, copy.liveAt(1, 0, 0));
        assertEquals(-1, copy.liveAt(-3, 5, 2));
        // The dead cell comes back in the copy just as it would in the source.
        copy.restore(1);
        assertEquals(1, copy.liveAt(-3, 5, 2));
    }

    @Test
    void subsetCopiesTheChosenCells() {
        BlockGrid grid = new BlockGrid();
        grid.add(0, 0, 0, STONE, CellKind.SOLID);
        int a = grid.add(5, 1, 0, PLANKS, CellKind.SOFT);
        int b = grid.add(5, 2, 0, STONE, CellKind.LOOSE);
        CompoundTag data = new CompoundTag();
        data.putInt("Items", 3);
        grid.setBlockEntity(b, data);

        // The subset numbers cells in list order, so b becomes 0 and a becomes 1, while world
        // positions stay as they were.
        BlockGrid piece = grid.subset(IntArrayList.of(b, a));
        assertEquals(2, piece.liveCount());
        assertEquals(0, piece.liveAt(5, 2, 0));
        assertEquals(1, piece.liveAt(5, 1, 0));
        assertSame(PLANKS, piece.state(1));
        assertEquals(CellKind.LOOSE, piece.kind(0));
        // Block entity data follows its cell into the subset; a cell without data stays null.
        assertEquals(data, piece.blockEntity(0));
        assertNull(piece.blockEntity(1));
        assertEquals(-1, piece.liveAt(0, 0, 0));
        assertEquals(3, grid.liveCount(), "the source keeps its cells");
    }
}
