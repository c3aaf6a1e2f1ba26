/*
 * The cells of a block group. Ids are dense from 0 in insertion order and never reused: removing a
 * cell only marks it dead, its position, state and kind stay readable and restore brings it back.
 * The network copy keeps ids exactly, holes included, so both sides name cells alike; the saved
 * copy holds the live cells only. Adding, removing, restoring a cell or changing its state bumps
 * the version, which callers compare to tell when what they derived is stale; block entity data
 * rides along without a bump.
 */
package com.brarira.zarith.group;

import it.unimi.dsi.fastutil.ints.Int2FloatFunction;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockGrid {
    /** Saved ints per cell: x, y, z, palette index, kind. */
    private static final int STRIDE = 5;

    private final IntArrayList xs = new IntArrayList();
    private final IntArrayList ys = new IntArrayList();
    private final IntArrayList zs = new IntArrayList();
    private final ObjectArrayList<BlockState> states = new ObjectArrayList<>();
    private final ObjectArrayList<CellKind> kinds = new ObjectArrayList<>();
    private final BitSet live = new BitSet();
    /** Live cells by packed position. */
    private final Long2IntOpenHashMap index = new Long2IntOpenHashMap();
    /** Saved block entity data per cell. */
    private final Int2ObjectOpenHashMap<CompoundTag> blockEntities = new Int2ObjectOpenHashMap<>();
    private int liveCount;
    private int liveSolidCount;
    // Never -1, so a caller's -1 always reads as stale.
    private int version;
    private int[] bounds;
    private int boundsVersion = -1;

    /** An axis-aligned box of merged cells, in grid units. */
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                      float density, CellKind kind) {
    }

    public BlockGrid() {
        index.defaultReturnValue(-1);
    }

    /** Packs the low 21 bits of each coordinate into one key. */
    private static long key(int x, int y, int z) {
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    private void changed() {
        version = (version + 1) & Integer.MAX_VALUE;
    }

    /** Adds a live cell and returns its id, or -1 when a live cell already holds the spot. */
    public int add(int x, int y, int z, BlockState state, CellKind kind) {
        if (index.containsKey(key(x, y, z))) return -1;
        int id = append(x, y, z, state, kind);
        restore(id);
        return id;
    }

    // A new dead cell.
    private int append(int x, int y, int z, BlockState state, CellKind kind) {
        xs.add(x);
        ys.add(y);
        zs.add(z);
        states.add(state);
        kinds.add(kind);
        return xs.size() - 1;
    }

    /** Marks a cell dead; true only if it was live. */
    public boolean remove(int id) {
        if (!isLive(id)) return false;
        live.clear(id);
        index.remove(key(x(id), y(id), z(id)));
        liveCount--;
        if (kind(id).collides()) liveSolidCount--;
        changed();
        return true;
    }

    /** Brings a dead cell back, unless another live cell took its spot meanwhile. */
    public void restore(int id) {
        if (!exists(id) || live.get(id) || index.putIfAbsent(key(x(id), y(id), z(id)), id) != -1) return;
        live.set(id);
        liveCount++;
        if (kind(id).collides()) liveSolidCount++;
        changed();
    }

    public boolean isLive(int id) {
        return id >= 0 && live.get(id);
    }

    /** Whether the id is held, live or dead. */
    public boolean exists(int id) {
        return id >= 0 && id < idLimit();
    }

    /** One past the highest id handed out. */
    public int idLimit() {
        return xs.size();
    }

    public int firstLive() {
        return live.nextSetBit(0);
    }

    /** The next live id after {@code id}, or -1 at the end. */
    public int nextLive(int id) {
        return live.nextSetBit(id + 1);
    }

    public int liveCount() {
        return liveCount;
    }

    /** Live cells whose kind collides. */
    public int liveSolidCount() {
        return liveSolidCount;
    }

    public BlockState state(int id) {
        return states.get(id);
    }

    public CellKind kind(int id) {
        return kinds.get(id);
    }

    public int x(int id) {
        return xs.getInt(id);
    }

    public int y(int id) {
        return ys.getInt(id);
    }

    public int z(int id) {
        return zs.getInt(id);
    }

    /** The cell's centre. */
    public double cx(int id) {
        return x(id) + 0.5;
    }

    public double cy(int id) {
        return y(id) + 0.5;
    }

    public double cz(int id) {
        return z(id) + 0.5;
    }

    /** The cell's grid position as {@link BlockPos#asLong}. */
    public long pos(int id) {
        return BlockPos.asLong(x(id), y(id), z(id));
    }

    /** The live cell at a grid position, or -1. */
    public int liveAt(int x, int y, int z) {
        int id = index.get(key(x, y, z));
        // Keys keep 21 bits a coordinate: far positions may share one.
        return id >= 0 && x(id) == x && y(id) == y && z(id) == z ? id : -1;
    }

    /** {minX, minY, minZ, maxX, maxY, maxZ} over the live cells, max exclusive; zeros when empty. */
    public int[] bounds() {
        if (boundsVersion != version) {
            int[] b = liveCount == 0 ? new int[6]
                    : new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                            Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            for (int id = firstLive(); id >= 0; id = nextLive(id)) {
                b[0] = Math.min(b[0], x(id));
                b[1] = Math.min(b[1], y(id));
                b[2] = Math.min(b[2], z(id));
                b[3] = Math.max(b[3], x(id) + 1);
                b[4] = Math.max(b[4], y(id) + 1);
                b[5] = Math.max(b[5], z(id) + 1);
            }
            bounds = b;
            boundsVersion = version;
        }
        return bounds;
    }

    /** Changes on every add, removal, restore and state change. */
    public int version() {
        return version;
    }

    public void setState(int id, BlockState state) {
        states.set(id, state);
        changed();
    }

    public IntList liveIds() {
        IntList ids = new IntArrayList(liveCount);
        for (int id = firstLive(); id >= 0; id = nextLive(id)) ids.add(id);
        return ids;
    }

    /** The live cells in groups joined through faces; one group per piece, even when whole. */
    public List<IntList> components() {
        List<IntList> parts = new ArrayList<>();
        BitSet seen = new BitSet();
        for (int first = firstLive(); first >= 0; first = nextLive(first)) {
            if (seen.get(first)) continue;
            IntList part = new IntArrayList();
            part.add(first);
            seen.set(first);
            for (int i = 0; i < part.size(); i++) {
                int id = part.getInt(i);
                for (Direction d : Direction.values()) {
                    int n = liveAt(x(id) + d.getStepX(), y(id) + d.getStepY(), z(id) + d.getStepZ());
                    if (n >= 0 && !seen.get(n)) {
                        seen.set(n);
                        part.add(n);
                    }
                }
            }
            parts.add(part);
        }
        return parts;
    }

    /** A new grid of copies of these cells, at the same coordinates. */
    public BlockGrid subset(IntList ids) {
        BlockGrid grid = new BlockGrid();
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.getInt(i);
            int copy = grid.add(x(id), y(id), z(id), state(id), kind(id));
            if (copy >= 0 && blockEntities.containsKey(id)) grid.blockEntities.put(copy, blockEntities.get(id));
        }
        return grid;
    }

    /**
     * The live cells that pass {@code mergeable}, merged into boxes of one kind and density:
     * each box grows from its first cell along x, then z, then y, while a whole layer fits.
     */
    public List<Box> mergedBoxes(IntPredicate mergeable, Int2FloatFunction density) {
        List<Box> boxes = new ArrayList<>();
        BitSet used = new BitSet();
        for (int id = firstLive(); id >= 0; id = nextLive(id)) {
            if (used.get(id) || !mergeable.test(id)) continue;
            CellKind kind = kind(id);
            float d = density.get(id);
            IntPredicate fits = n -> n >= 0 && !used.get(n) && kind(n) == kind && density.get(n) == d
                    && mergeable.test(n);
            int x0 = x(id), y0 = y(id), z0 = z(id), x1 = x0, y1 = y0, z1 = z0;
            while (all(x1 + 1, y0, z0, x1 + 1, y1, z1, fits)) x1++;
            while (all(x0 - 1, y0, z0, x0 - 1, y1, z1, fits)) x0--;
            while (all(x0, y0, z1 + 1, x1, y1, z1 + 1, fits)) z1++;
            while (all(x0, y0, z0 - 1, x1, y1, z0 - 1, fits)) z0--;
            while (all(x0, y1 + 1, z0, x1, y1 + 1, z1, fits)) y1++;
            while (all(x0, y0 - 1, z0, x1, y0 - 1, z1, fits)) y0--;
            all(x0, y0, z0, x1, y1, z1, n -> {
                used.set(n);
                return true;
            });
            boxes.add(new Box(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1, d, kind));
        }
        return boxes;
    }

    // Whether the live cells at every position in [x0..x1, y0..y1, z0..z1] pass test.
    private boolean all(int x0, int y0, int z0, int x1, int y1, int z1, IntPredicate test) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    if (!test.test(liveAt(x, y, z))) return false;
                }
            }
        }
        return true;
    }

    /** The saved block entity data of a cell, or null. */
    public CompoundTag blockEntity(int id) {
        return blockEntities.get(id);
    }

    /** Sets or (with null) clears a cell's saved block entity data; the version stays. */
    public void setBlockEntity(int id, CompoundTag tag) {
        if (tag == null) blockEntities.remove(id);
        else blockEntities.put(id, tag);
    }

    /** Every cell, dead ones included, so the reader's ids match. */
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(idLimit());
        for (int id = 0; id < idLimit(); id++) {
            buf.writeVarInt(x(id));
            buf.writeVarInt(y(id));
            buf.writeVarInt(z(id));
            buf.writeVarInt(Block.getId(state(id)));
            buf.writeByte(kind(id).ordinal());
            buf.writeBoolean(live.get(id));
        }
    }

    public static BlockGrid read(FriendlyByteBuf buf) {
        BlockGrid grid = new BlockGrid();
        for (int id = 0, n = buf.readVarInt(); id < n; id++) {
            grid.append(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    Block.stateById(buf.readVarInt()), CellKind.byOrdinal(buf.readByte()));
            if (buf.readBoolean()) grid.restore(id);
        }
        return grid;
    }

    /** The live cells: a state palette, {@value #STRIDE} ints a cell and the block entity data. */
    public CompoundTag save() {
        ListTag palette = new ListTag();
        Object2IntOpenHashMap<BlockState> paletteIds = new Object2IntOpenHashMap<>();
        IntArrayList cells = new IntArrayList();
        ListTag entities = new ListTag();
        for (int id = firstLive(); id >= 0; id = nextLive(id)) {
            int p = paletteIds.computeIfAbsent(state(id), (BlockState s) -> {
                palette.add(NbtUtils.writeBlockState(s));
                return palette.size() - 1;
            });
            CompoundTag data = blockEntities.get(id);
            if (data != null) {
                CompoundTag entity = new CompoundTag();
                entity.putInt("Cell", cells.size() / STRIDE);
                entity.put("Data", data);
                entities.add(entity);
            }
            cells.addAll(IntList.of(x(id), y(id), z(id), p, kind(id).ordinal()));
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Palette", palette);
        tag.putIntArray("Cells", cells.toIntArray());
        if (!entities.isEmpty()) tag.put("BlockEntities", entities);
        return tag;
    }

    /** Reads what {@link #save} wrote; the cells get fresh ids in saved order. */
    public static BlockGrid load(CompoundTag tag, Level level) {
        BlockGrid grid = new BlockGrid();
        Registry<Block> blocks = level.registryAccess().lookupOrThrow(Registries.BLOCK);
        ListTag palette = tag.getListOrEmpty("Palette");
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < states.length; i++) states[i] = NbtUtils.readBlockState(blocks, palette.getCompoundOrEmpty(i));
        int[] cells = tag.getIntArray("Cells").orElse(new int[0]);
        int[] ids = new int[cells.length / STRIDE];
        for (int i = 0; i < ids.length; i++) {
            int at = i * STRIDE, p = cells[at + 3];
            ids[i] = grid.add(cells[at], cells[at + 1], cells[at + 2], states[p], CellKind.byOrdinal(cells[at + 4]));
        }
        ListTag entities = tag.getListOrEmpty("BlockEntities");
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.getCompoundOrEmpty(i);
            int cell = entity.getIntOr("Cell", -1);
            if (ids[cell] >= 0) {
                grid.setBlockEntity(ids[cell], entity.getCompoundOrEmpty("Data"));
            }
        }
        return grid;
    }
}
