package com.brarira.zarith.api;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Block-like questions about the solids of a level: shelter, rain height, overlap,
 *  resistance and ray picks. */
public final class SolidCover {

    private SolidCover() {}

    /** The highest solid cover top over the block column {@code (x, z)}, or NaN when
     *  no solid covers it. */
    public static double top(Level level, int x, int z) {
        if (!ZarithSolids.any(level)) return Double.NaN;
        return ZarithSolids.coverTop(level, ChunkPos.pack(x, z));
    }

    /** Whether a solid's cover top lies above the middle of {@code pos}'s block. */
    public static boolean shelters(Level level, BlockPos pos) {
        double top = top(level, pos.getX(), pos.getZ());
        return !Double.isNaN(top) && top > pos.getY() + 0.5;
    }

    /** Vanilla's rain height for {@code x, z}, raised to the column's solid cover top
     *  when that is higher. */
    public static int rainHeight(Level level, int x, int z, int vanilla) {
        double top = top(level, x, z);
        return Double.isNaN(top) ? vanilla : Math.max(vanilla, Mth.ceil(top - 0.2));
    }

    /** Does any solid overlap {@code area}? */
    public static boolean overlaps(Level level, AABB area) {
        for (ZarithSolid solid : ZarithSolids.near(level, area))
            if (solid.overlaps(area)) return true;
        return false;
    }

    /** The resistance of the first solid whose bounds contain {@code (x, y, z)} and that
     *  reports one there (see {@link ZarithSolid#resistanceAt}), or negative when none does. */
    public static float resistanceAt(Level level, double x, double y, double z) {
        if (!ZarithSolids.any(level)) return -1f;
        for (ZarithSolid solid : ZarithSolids.near(level, new AABB(x, y, z, x, y, z))) {
            if (!solid.solidBounds().contains(x, y, z)) continue;
            float resistance = solid.resistanceAt(x, y, z);
            if (resistance >= 0f) return resistance;
        }
        return -1f;
    }

    /** A ray's nearest solid hit in front of vanilla's block hit, or {@code blocks} when no
     *  solid is hit first. The block position is nudged behind the hit face. */
    public static BlockHitResult clip(Level level, Vec3 from, Vec3 to, BlockHitResult blocks) {
        if (!ZarithSolids.any(level)) return blocks;
        Vec3 end = blocks.getType() == HitResult.Type.MISS ? to : blocks.getLocation();
        BlockHitResult hit = clipSolids(level, from, end);
        return hit != null ? hit : blocks;
    }

    private static BlockHitResult clipSolids(Level level, Vec3 from, Vec3 to) {
        double best = Double.NaN;
        Vector3d normal = new Vector3d();
        Vector3d bestNormal = new Vector3d();
        for (ZarithSolid solid : ZarithSolids.near(level, new AABB(from, to))) {
            double t = solid.clip(from, to, normal);
            if (Double.isNaN(t) || (!Double.isNaN(best) && t >= best)) continue;
            best = t;
            bestNormal.set(normal);
        }
        if (Double.isNaN(best)) return null;
        Vec3 at = from.add(to.subtract(from).scale(best));
        Direction face = Direction.getApproximateNearest(bestNormal.x, bestNormal.y, bestNormal.z);
        BlockPos pos = BlockPos.containing(at.x - bestNormal.x * 0.01,
                at.y - bestNormal.y * 0.01, at.z - bestNormal.z * 0.01);
        return new BlockHitResult(at, face, pos, false);
    }
}
