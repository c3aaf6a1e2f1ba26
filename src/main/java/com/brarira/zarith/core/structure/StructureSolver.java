package com.brarira.zarith.core.structure;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Works out what holds a voxelled structure up, and what falls when something breaks.
 *
 * <p>Every block weighs something, and every bond has a strength. The weight of a block is
 * passed towards the supports across its bonds. Bonds that cannot carry what they are given
 * break, the load is recomputed, and the structure is re-walked, because breaking one bond
 * can over-load the next.
 *
 * <p>A bond to the block below takes four times the share that a sideways or hanging bond
 * takes.
 *
 * <p>Iteration is down the arrays, never the hash table, so the fall order is the block
 * order.
 */
public final class StructureSolver {

    /** What a unit of downward bond can carry before it breaks. */
    public static float compressionCapacity = 2_000_000f;
    /** What a unit of sideways bond can carry before it breaks. */
    public static float spanCapacity = 40_000f;
    /** What a unit of upward (hanging) bond can carry before it breaks. */
    public static float hangCapacity = 15_000f;

    private static final int MAX_ROUNDS = 40;
    private static final int MAX_PASSES = 6;

    private final Long2IntOpenHashMap index = new Long2IntOpenHashMap();
    private int[] xs = new int[64];
    private int[] ys = new int[64];
    private int[] zs = new int[64];
    private float[] mass = new float[64];
    private float[] strength = new float[64];
    private boolean[] support = new boolean[64];
    private int count;

    public StructureSolver() {
        this.index.defaultReturnValue(-1);
    }

    /** Registers a block and returns its index. */
    public int add(int x, int y, int z, float mass, float strength) {
        if (this.count == this.xs.length) this.grow();
        int block = this.count++;
        this.xs[block] = x;
        this.ys[block] = y;
        this.zs[block] = z;
        this.mass[block] = mass;
        this.strength[block] = Math.max(0.001f, strength);
        this.index.put(key(x, y, z), block);
        return block;
    }

    /** Marks a block as touching the ground. Supports are the roots the load comes down to. */
    public void setSupport(int block, boolean support) {
        this.support[block] = support;
    }

    public int size() {
        return this.count;
    }

    public int x(int block) {
        return this.xs[block];
    }

    public int y(int block) {
        return this.ys[block];
    }

    public int z(int block) {
        return this.zs[block];
    }

    public int at(int x, int y, int z) {
        return this.index.get(key(x, y, z));
    }

    private void grow() {
        int size = this.xs.length * 2;
        this.xs = Arrays.copyOf(this.xs, size);
        this.ys = Arrays.copyOf(this.ys, size);
        this.zs = Arrays.copyOf(this.zs, size);
        this.mass = Arrays.copyOf(this.mass, size);
        this.strength = Arrays.copyOf(this.strength, size);
        this.support = Arrays.copyOf(this.support, size);
    }

    /** Packs the low 21 bits of each coordinate into one key. */
    private static long key(int x, int y, int z) {
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    /** The answer of one {@link #solve}. */
    public record Result(
        IntArrayList falling,
        List<IntArrayList> parts,
        IntArrayList brokenFrom,
        IntArrayList brokenTo,
        boolean anySupport) {

        /** True when {@link #falling} is non-empty. */
        public boolean collapses() {
            return !this.falling.isEmpty();
        }
    }

    /** The six axis neighbours; a face and its opposite differ only in the lowest bit. */
    private static final int[][] FACES = {
        {1, 0, 0}, {-1, 0, 0},
        {0, 1, 0}, {0, -1, 0},
        {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Works out what survives.
     *
     * @param upX the x component of the up direction, a unit grid axis
     * @param upY the y component of the up direction, a unit grid axis
     * @param upZ the z component of the up direction, a unit grid axis
     */
    public Result solve(int upX, int upY, int upZ) {
        IntArrayList falling = new IntArrayList();
        IntArrayList brokenFrom = new IntArrayList();
        IntArrayList brokenTo = new IntArrayList();
        List<IntArrayList> parts = new ArrayList<>();
        int n = this.count;

        boolean anySupport = false;
        for (int i = 0; i < n; i++) anySupport |= this.support[i];
        if (!anySupport || n == 0) {
            return new Result(falling, parts, brokenFrom, brokenTo, anySupport);
        }

        // The neighbour across each face, -1 where there is none. bond0 stays fixed; bond
        // loses the links of blocks that have fallen.
        int[] bond0 = new int[n * 6];
        for (int i = 0; i < n; i++) {
            for (int f = 0; f < 6; f++) {
                bond0[i * 6 + f] = this.at(this.xs[i] + FACES[f][0], this.ys[i] + FACES[f][1], this.zs[i] + FACES[f][2]);
            }
        }
        int[] bond = bond0.clone();

        int up = faceOf(upX, upY, upZ);
        int down = up ^ 1;

        boolean[] cut = new boolean[n * 6];
        int[] dist = new int[n];
        float[] load = new float[n];
        float[] extra = new float[n];
        boolean[] fell = new boolean[n];
        boolean[] supported = new boolean[n];
        int[] part = new int[n];
        IntArrayList walked = new IntArrayList(n);
        // Step costs are at most 3, so four rings make a bucket queue for the Dijkstra walk.
        IntArrayList[] rings = new IntArrayList[4];
        for (int i = 0; i <= 3; i++) rings[i] = new IntArrayList();
        IntArrayList stack = new IntArrayList();

        for (int pass = 0; pass < MAX_PASSES; pass++) {
            this.breakBonds(n, bond, up, down, cut, dist, load, extra, walked, rings, brokenFrom, brokenTo);

            Arrays.fill(supported, false);
            for (int i = 0; i < n; i++) {
                if (this.support[i] && !fell[i]) {
                    supported[i] = true;
                    stack.add(i);
                }
            }
            while (!stack.isEmpty()) {
                int i = stack.removeInt(stack.size() - 1);
                for (int f = 0; f < 6; f++) {
                    int j = bond[i * 6 + f];
                    if (j >= 0 && !supported[j] && !cut[i * 6 + f]) {
                        supported[j] = true;
                        stack.add(j);
                    }
                }
            }

            boolean anyFell = false;
            for (int i = 0; i < n; i++) {
                if (!supported[i] && !fell[i]) {
                    fell[i] = true;
                    anyFell = true;
                    // Unlink the fallen block from bond; findParts still groups the fallen
                    // through bond0.
                    for (int f = 0; f < 6; f++) {
                        int j = bond[i * 6 + f];
                        if (j >= 0) {
                            bond[j * 6 + (f ^ 1)] = -1;
                            bond[i * 6 + f] = -1;
                        }
                    }
                }
            }
            if (!anyFell) break;

            // Groups of the fallen, and the supported blocks each one rests on.
            findParts(n, bond0, cut, fell, part, parts);
            Arrays.fill(extra, 0f);
            boolean anyResting = false;
            for (IntArrayList group : parts) {
                float weight = 0f;
                IntArrayList under = new IntArrayList();
                for (int k = 0; k < group.size(); k++) {
                    int i = group.getInt(k);
                    weight += this.mass[i];
                    int j = bond0[i * 6 + down];
                    if (j >= 0 && supported[j]) under.add(j);
                }
                if (under.isEmpty()) continue;
                anyResting = true;
                // The group's weight is split evenly over whatever it sits on.
                for (int k = 0; k < under.size(); k++) {
                    extra[under.getInt(k)] += weight / under.size();
                }
            }
            if (!anyResting) break;
        }

        // Once more for the parts themselves, with the final bonds in place.
        findParts(n, bond0, cut, fell, part, parts);
        for (int i = 0; i < n; i++) {
            if (fell[i]) falling.add(i);
        }
        return new Result(falling, parts, brokenFrom, brokenTo, true);
    }

    /**
     * The fallen blocks, in the face-bonded groups they fell as. Broken bonds do not join
     * blocks into one group.
     */
    private static void findParts(int n, int[] bond0, boolean[] cut, boolean[] fell, int[] part, List<IntArrayList> parts) {
        parts.clear();
        Arrays.fill(part, -1);
        IntArrayList stack = new IntArrayList();
        for (int seed = 0; seed < n; seed++) {
            if (!fell[seed] || part[seed] >= 0) continue;
            IntArrayList group = new IntArrayList();
            part[seed] = parts.size();
            stack.add(seed);
            while (!stack.isEmpty()) {
                int i = stack.removeInt(stack.size() - 1);
                group.add(i);
                for (int f = 0; f < 6; f++) {
                    int j = bond0[i * 6 + f];
                    if (j >= 0 && fell[j] && part[j] < 0 && !cut[i * 6 + f]) {
                        part[j] = parts.size();
                        stack.add(j);
                    }
                }
            }
            parts.add(group);
        }
    }

    private void breakBonds(int n, int[] bond, int up, int down, boolean[] cut, int[] dist, float[] load,
            float[] extra, IntArrayList walked, IntArrayList[] rings, IntArrayList brokenFrom, IntArrayList brokenTo) {
        for (int round = 0; round < MAX_ROUNDS; round++) {
            // Distance from the supports over intact bonds: stepping up costs least,
            // stepping down most.
            Arrays.fill(dist, Integer.MAX_VALUE);
            walked.clear();
            // The number of entries queued across all rings.
            int pending = 0;
            for (int i = 0; i < n; i++) {
                if (this.support[i]) {
                    dist[i] = 0;
                    rings[0].add(i);
                    pending++;
                }
            }
            int level = 0;
            int at = 0;
            while (pending > 0) {
                IntArrayList open = rings[at];
                while (!open.isEmpty()) {
                    int i = open.removeInt(open.size() - 1);
                    pending--;
                    // An entry is stale when a better route reached it after it was queued.
                    if (dist[i] != level) continue;
                    walked.add(i);
                    for (int f = 0; f < 6; f++) {
                        int j = bond[i * 6 + f];
                        if (j < 0 || cut[i * 6 + f]) continue;
                        int weight = f == up ? 1 : f == down ? 3 : 2;
                        int step = level + weight;
                        if (step < dist[j]) {
                            dist[j] = step;
                            rings[(at + weight) % 4].add(j);
                            pending++;
                        }
                    }
                }
                level++;
                at = (at + 1) % 4;
            }

            Arrays.fill(load, 0f);
            boolean broke = false;
            for (int k = walked.size() - 1; k >= 0; k--) {
                int i = walked.getInt(k);
                // Extra is the weight of fallen parts resting on this block.
                load[i] += this.mass[i] + extra[i];
                if (this.support[i]) continue;
                float total = 0f;
                for (int f = 0; f < 6; f++) {
                    int j = bond[i * 6 + f];
                    if (j >= 0 && !cut[i * 6 + f] && dist[j] < dist[i]) total += share(f, down);
                }
                if (total <= 0f) continue;
                for (int f = 0; f < 6; f++) {
                    int j = bond[i * 6 + f];
                    if (j < 0 || cut[i * 6 + f] || dist[j] >= dist[i]) continue;
                    float carried = load[i] * share(f, down) / total;
                    float bears = Math.min(this.strength[i], this.strength[j])
                        * (f == down ? compressionCapacity : f == up ? hangCapacity : spanCapacity);
                    if (carried > bears) {
                        cut[i * 6 + f] = true;
                        cut[j * 6 + (f ^ 1)] = true;
                        broke = true;
                        brokenFrom.add(i);
                        brokenTo.add(j);
                    } else {
                        load[j] += carried;
                    }
                }
            }

            if (!broke) return;
        }
    }

    private static float share(int face, int down) {
        if (face == down) return 4f;
        return 1f;
    }

    private static int faceOf(int dx, int dy, int dz) {
        for (int f = 0; f < 6; f++) {
            if (FACES[f][0] == dx && FACES[f][1] == dy && FACES[f][2] == dz) return f;
        }
        throw new IllegalArgumentException("up must be a unit grid axis");
    }

}
