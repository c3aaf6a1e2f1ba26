/*
 * Registers a hand-made solid in the ZarithSolids index of a host server's level and checks each
 * query against it: whether the level has any solids, which solids a box finds, the column cover
 * top, shelter, blast resistance and overlap. Removing the slab empties the index again. Slab
 * answers the sweep, clip, contact and client calls with fixed values, so only its bounds, its top
 * and its resistance of 3 shape the results.
 */
package com.brarira.zarith.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.zarith.host.Host;
import com.brarira.zarith.host.HostServer;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The api package as another mod calls it, beside the mod's own block groups. */
class ZarithSolidsTest {

    /** Another mod's solid: a fixed box whose top covers the columns under it. */
    record Slab(Level solidLevel, AABB solidBounds) implements ZarithSolid {
        public boolean isSolidRemoved() { return false; }
        public boolean isSolid() { return true; }
        /**
         * Hands back the requested delta unchanged, so a sweep against this slab never shortens a
         * move along any axis.
         */
        public double sweep(AABB box, Direction.Axis axis, double delta) { return delta; }
        public double sweepNormalX() { return 0; }
        public double sweepNormalY() { return 0; }
        public double sweepNormalZ() { return 0; }
        public boolean deepens(AABB box, AABB to) { return false; }
        public boolean touches(AABB box) { return false; }
        /**
         * The only member here that tests a box against the slab's real bounds;
         * SolidCover.overlaps below leans on it.
         */
        public boolean overlaps(AABB box) { return solidBounds.intersects(box); }
        public double clip(Vec3 from, Vec3 to, Vector3d normal) { return Double.NaN; }
        public float resistanceAt(double x, double y, double z) { return 3f; }
        /**
         * Ignores the column asked for and gives the slab's maxY, which is 4 for the slab built
         * below.
         */
        public double coverTop(int x, int z) { return solidBounds.maxY; }
        /**
         * A new empty map on every call.
         */
        public Long2DoubleOpenHashMap cover() { return new Long2DoubleOpenHashMap(); }
        public double topAt(double x, double z) { return solidBounds.maxY; }
        public void landed(Entity entity, float fallDistance) {}
        public void pushOut(Entity entity, Vec3 carry) {}
        public Vec3 clientAdvance(Player localPlayer) { return null; }
    }

    @Test
    void anotherModsSolidJoinsTheIndex() throws Exception {
        // The try closes the host server, and with it the level, after the test.
        try (HostServer host = Host.server(line -> {})) {
            Level level = host.level;
            Slab slab = new Slab(level, new AABB(10, 3, 10, 14, 4, 14));
            // A fresh level holds no solids until the slab is added.
            assertFalse(ZarithSolids.any(level));
            ZarithSolids.add(slab);
            assertTrue(ZarithSolids.any(level) && ZarithSolids.in(level).contains(slab));
            // The query box spans x and z from 13 to 20, and the slab spans 10 to 14, so they
            // share 13 to 14 and the slab is found.
            assertEquals(List.of(slab), ZarithSolids.near(level, new AABB(13, 0, 13, 20, 20, 20)));
            // Starting at 15, the box stays a block clear of the slab's edge at 14, so nothing is
            // found.
            assertTrue(ZarithSolids.near(level, new AABB(15, 0, 15, 20, 20, 20)).isEmpty());
            // Column x 12, z 11 lies under the slab, so its cover top is the slab's maxY of 4.0.
            assertEquals(4.0, ZarithSolids.coverTop(level, ChunkPos.pack(12, 11)), 0);
            // A block at y 0 lies below the top at 4, so it is sheltered; the one at y 4 sits
            // level with the top and is not.
            assertTrue(SolidCover.shelters(level, new BlockPos(12, 0, 11)));
            assertFalse(SolidCover.shelters(level, new BlockPos(12, 4, 11)));
            // Height 3.5 is inside the slab's y range of 3 to 4, and the slab reports a resistance
            // of 3.
            assertEquals(3f, SolidCover.resistanceAt(level, 12, 3.5, 11));
            // The box reaches into the slab's corner, 13.5 to 14 in x and z and 3.5 to 4 in y.
            assertTrue(SolidCover.overlaps(level, new AABB(13.5, 3.5, 13.5, 15, 5, 15)));
            ZarithSolids.remove(slab);
            assertFalse(ZarithSolids.any(level));
        }
    }
}
