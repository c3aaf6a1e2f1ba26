/*
 * Keeps per-player selection state by UUID: set records a corner and reports it in chat, box
 * returns the normalised min and max corners for the player's current dimension, and tick, called
 * for each level, draws each visible selection as a particle outline only its owner sees. A
 * selection shows while the tool is on or for a countdown after a corner is set. sinceOutline
 * throttles redraws to one every OUTLINE_EVERY ticks and is primed so that a change redraws at
 * once.
 */
package com.brarira.zarith.physics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Per-player block-selection tool state and area corners. */
public final class Selections {
    private static final int OUTLINE_EVERY = 20;
    /** How many ticks a freshly set corner stays visible without the tool. */
    private static final int SHOW_AFTER_SET = 200;
    /**
     * Target particle count for a whole outline; outline derives its spacing from it.
     */
    private static final int MAX_OUTLINE_POINTS = 480;

    /**
     * pos1 and pos2 are null until set; dimension records where they were set.
     */
    private static final class Selection {
        ResourceKey<Level> dimension;
        BlockPos pos1;
        BlockPos pos2;
        boolean tool;
        int showTicks;
        int sinceOutline = OUTLINE_EVERY; // first outline goes out right away
    }

    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();

    private Selections() {
    }

    private static Selection of(ServerPlayer player) {
        return SELECTIONS.computeIfAbsent(player.getUUID(), id -> new Selection());
    }

    public static boolean toolOn(ServerPlayer player) {
        Selection s = SELECTIONS.get(player.getUUID());
        return s != null && s.tool;
    }

    public static void setTool(ServerPlayer player, boolean on) {
        // Turning the tool off for a player with no state creates no entry.
        if (!on && !SELECTIONS.containsKey(player.getUUID())) return;
        Selection s = of(player);
        s.tool = on;
        s.sinceOutline = OUTLINE_EVERY;
    }

    /** @param corner 1 or 2. An unchanged corner is only reported again when
     * {@code flash} is set. */
    public static void set(ServerPlayer player, int corner, BlockPos pos, boolean flash) {
        Selection s = of(player);
        ResourceKey<Level> dimension = player.level().dimension();
        // Setting a corner in a new dimension clears both corners first, so a box never mixes
        // dimensions.
        if (s.dimension != dimension) {
            // Corners from another dimension are dropped.
            s.pos1 = null;
            s.pos2 = null;
            s.dimension = dimension;
        }
        BlockPos before = corner == 1 ? s.pos1 : s.pos2;
        // The visibility countdown is renewed even when the corner is unchanged, so clicking the
        // same block again shows the box without a new message.
        s.showTicks = SHOW_AFTER_SET;
        if (pos.equals(before) && !flash) {
            return;
        }
        if (corner == 1) {
            s.pos1 = pos.immutable();
        } else {
            s.pos2 = pos.immutable();
        }
        // Primed so the next tick draws the updated box immediately.
        s.sinceOutline = OUTLINE_EVERY;
        StringBuilder message = new StringBuilder("Corner ").append(corner)
                .append(" set to ").append(pos.getX()).append(", ").append(pos.getY())
                .append(", ").append(pos.getZ());
        if (s.pos1 != null && s.pos2 != null) {
            // Size is appended once both corners exist; corners (0, 64, 0) and (2, 66, 4) report
            // "3 x 3 x 5, 45 blocks".
            message.append(" (").append(size(s)).append(')');
        }
        player.sendSystemMessage(Component.literal(message.toString()));
    }

    /** {min, max} when both corners are set in this dimension. */
    public static BlockPos[] box(ServerPlayer player) {
        Selection s = SELECTIONS.get(player.getUUID());
        // Null when either corner is missing or the player has since changed dimension; the
        // corners themselves are kept.
        if (s == null || s.pos1 == null || s.pos2 == null) return null;
        if (s.dimension != player.level().dimension()) return null;
        return new BlockPos[]{min(s.pos1, s.pos2), max(s.pos1, s.pos2)};
    }

    public static boolean hasCorners(ServerPlayer player) {
        Selection s = SELECTIONS.get(player.getUUID());
        // True with just one corner, unlike box.
        return s != null && (s.pos1 != null || s.pos2 != null);
    }

    public static void clearCorners(ServerPlayer player) {
        Selection s = SELECTIONS.get(player.getUUID());
        if (s == null) return;
        s.pos1 = null;
        s.pos2 = null;
        // Zeroing showTicks stops the outline at once, while the tool flag and dimension are kept.
        s.showTicks = 0;
    }

    private static String size(Selection s) {
        BlockPos lo = min(s.pos1, s.pos2);
        BlockPos hi = max(s.pos1, s.pos2);
        int dx = hi.getX() - lo.getX() + 1;
        int dy = hi.getY() - lo.getY() + 1;
        int dz = hi.getZ() - lo.getZ() + 1;
        // Computed as a long so a large selection's block count cannot overflow int.
        long volume = (long) dx * dy * dz;
        return dx + " x " + dy + " x " + dz + ", " + volume + (volume == 1 ? " block" : " blocks");
    }

    private static BlockPos min(BlockPos a, BlockPos b) {
        return new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                Math.min(a.getZ(), b.getZ()));
    }

    private static BlockPos max(BlockPos a, BlockPos b) {
        return new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()),
                Math.max(a.getZ(), b.getZ()));
    }

    /** Draws the visible selections of this level's players as particle-outlined boxes. */
    public static void tick(ServerLevel level) {
        // tick runs per level but scans only that level's players, so the countdown of a player in
        // another level pauses.
        if (SELECTIONS.isEmpty()) return;
        for (ServerPlayer player : level.players()) {
            Selection s = SELECTIONS.get(player.getUUID());
            if (s == null) continue;
            if (s.showTicks > 0) s.showTicks--;
            boolean visible = s.tool || s.showTicks > 0;
            if (!visible || s.dimension != level.dimension()) continue;
            if (s.pos1 == null && s.pos2 == null) continue;
            // Pre-increment: a primed value of 20 becomes 21 and draws now, then the counter
            // restarts at 0 and reaches 20 again after twenty more ticks.
            if (++s.sinceOutline < OUTLINE_EVERY) continue;
            s.sinceOutline = 0;
            // With only one corner set, the box is that single block.
            BlockPos a = s.pos1 != null ? s.pos1 : s.pos2;
            BlockPos b = s.pos2 != null ? s.pos2 : s.pos1;
            outline(level, player, min(a, b), max(a, b));
        }
    }

    /** Particle outline of the box's twelve edges, sent to this player only. */
    private static void outline(ServerLevel level, ServerPlayer player, BlockPos min, BlockPos max) {
        double x0 = min.getX();
        double y0 = min.getY();
        double z0 = min.getZ();
        // The upper bounds add 1 so the outline wraps the far faces of the max block.
        double x1 = max.getX() + 1;
        double y1 = max.getY() + 1;
        double z1 = max.getZ() + 1;
        // Spacing keeps the whole outline near MAX_OUTLINE_POINTS, never denser than half a block.
        double totalEdges = 4 * ((x1 - x0) + (y1 - y0) + (z1 - z0));
        // A 10 x 10 x 10 box has 120 blocks of edge, and 120 / 480 = 0.25 is raised to 0.5; a 100
        // x 20 x 40 box has 640, giving a step of about 1.33.
        double step = Math.max(0.5, totalEdges / MAX_OUTLINE_POINTS);
        // Each pass draws one edge along each axis.
        for (int i = 0; i < 4; i++) {
            // Bit 0 and bit 1 of i pick the two fixed coordinates of each edge, so the four passes
            // cover all four x-edges, y-edges and z-edges.
            double ya = (i & 1) == 0 ? y0 : y1;
            double za = (i & 2) == 0 ? z0 : z1;
            line(level, player, x0, ya, za, x1, ya, za, step);
            double xa = (i & 1) == 0 ? x0 : x1;
            line(level, player, xa, y0, za, xa, y1, za, step);
            line(level, player, xa, (i & 2) == 0 ? y0 : y1, z0, xa, (i & 2) == 0 ? y0 : y1, z1, step);
        }
    }

    private static void line(ServerLevel level, ServerPlayer player,
                             double ax, double ay, double az, double bx, double by, double bz, double step) {
        double length = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        // Both endpoints are drawn, so a 10-block edge at step 0.5 gives 20 intervals and 21
        // particles, and corners are drawn once per meeting edge.
        int points = Math.max(1, (int) Math.round(length / step));
        for (int i = 0; i <= points; i++) {
            double t = (double) i / points;
            // Forced, so the outline also shows at long range.
            level.sendParticles(player, ParticleTypes.END_ROD, true, true,
                    ax + (bx - ax) * t, ay + (by - ay) * t, az + (bz - az) * t,
                    0, 0, 0, 0, 0);
        }
    }

    /**
     * Drops every player's selection state.
     */
    public static void clear() {
        SELECTIONS.clear();
    }
}
