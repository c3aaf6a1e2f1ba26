package com.brarira.zarith.core.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import org.junit.jupiter.api.Test;

class StructureSolverTest {

    /** A pillar of {@code height} on a support at the origin, with an arm of {@code arm} at its top. */
    static StructureSolver tower(int height, int arm) {
        StructureSolver solver = new StructureSolver();
        for (int y = 0; y < height; y++) {
            solver.add(0, y, 0, 1000f, 1f);
        }
        solver.setSupport(0, true);
        for (int x = 1; x <= arm; x++) {
            solver.add(x, height - 1, 0, 1000f, 1f);
        }
        return solver;
    }

    @Test
    void blockWithNoPathToASupportFallsAsItsOwnPart() {
        StructureSolver solver = tower(3, 2);
        int loose = solver.add(5, 5, 5, 1000f, 1f);
        StructureSolver.Result result = solver.solve(0, 1, 0);
        assertTrue(result.collapses());
        assertEquals(IntArrayList.of(loose), result.falling());
        assertEquals(1, result.parts().size());
        assertTrue(result.brokenFrom().isEmpty());
    }

    @Test
    void longArmBreaksWhereItsLoadFirstExceedsTheSidewaysCapacity() {
        assertFalse(tower(3, 10).solve(0, 1, 0).collapses());

        // Sideways bonds carry 40 000 per unit of strength: the bond that would carry 41 of the
        // 1000 kg blocks breaks, and those 41 fall as one part.
        StructureSolver solver = tower(3, 50);
        StructureSolver.Result result = solver.solve(0, 1, 0);
        assertTrue(result.collapses());
        assertTrue(result.anySupport());
        assertEquals(1, result.brokenFrom().size());
        assertEquals(10, solver.x(result.brokenFrom().getInt(0)));
        assertEquals(9, solver.x(result.brokenTo().getInt(0)));
        assertEquals(41, result.falling().size());
        assertEquals(1, result.parts().size());
    }

    @Test
    void upDirectionDecidesWhichBondsHang() {
        // A block hanging under a supported one holds while "up" is +y (15 000 per unit)...
        StructureSolver hanging = new StructureSolver();
        hanging.setSupport(hanging.add(0, 1, 0, 1000f, 1f), true);
        hanging.add(0, 0, 0, 10_000f, 1f);
        assertFalse(hanging.solve(0, 1, 0).collapses());
        // ...but twice the weight tears the hanging bond, while standing on it (up = -y) holds.
        StructureSolver heavy = new StructureSolver();
        heavy.setSupport(heavy.add(0, 1, 0, 1000f, 1f), true);
        heavy.add(0, 0, 0, 20_000f, 1f);
        assertTrue(heavy.solve(0, 1, 0).collapses());
        assertFalse(heavy.solve(0, -1, 0).collapses());
    }

    @Test
    void nothingFallsWithoutAnySupport() {
        StructureSolver solver = new StructureSolver();
        solver.add(0, 0, 0, 1000f, 1f);
        StructureSolver.Result result = solver.solve(0, 1, 0);
        assertFalse(result.collapses());
        assertFalse(result.anySupport());
    }
}
