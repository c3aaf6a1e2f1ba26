/*
 * Keeps a set of solids for each level and answers queries about them by passing each call to the
 * SolidIndex that the level supplies. The level is cast to Holder to reach that index, so every
 * Level passed in must implement Holder. add and remove find the index through the solid's own
 * solidLevel().
 */
package com.brarira.zarith.api;

import java.util.List;
import java.util.Set;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class ZarithSolids {
    private ZarithSolids() {}

    private static SolidIndex index(Level level) {
        // The cast throws ClassCastException for a level that does not implement Holder.
        return ((Holder) level).zarith$solids();
    }

    public static void add(ZarithSolid solid) {
        index(solid.solidLevel()).all.add(solid);
    }

    public static void remove(ZarithSolid solid) {
        index(solid.solidLevel()).all.remove(solid);
    }

    public static Set<ZarithSolid> in(Level level) {
        return index(level).all();
    }

    public static boolean any(Level level) {
        return !index(level).all.isEmpty();
    }

    public static double coverTop(Level level, long column) {
        return index(level).coverTop(level, column);
    }

    public static List<ZarithSolid> near(Level level, AABB area) {
        return index(level).near(level, area);
    }

    /** Gives a level its index of solids. */
    public interface Holder {
        SolidIndex zarith$solids();
    }
}
