/*
 * Keeps a cell-indexed map of live block entities for one group's grid, placed at the group's
 * hosted positions, and runs the group's own deferred block ticks and block events. Each entry
 * point first calls sync, which compares the current grid object and its version with the last
 * ones seen, then rebuilds or prunes the map and reloads entities from the grid's saved per-cell
 * tags. Entities exist only after join has taken a hosting slot; leave frees that slot and
 * discards all state. The group's tick drives tick, which runs the cached tickers and then, on the
 * server, the queued ticks and events, while flush writes entity data back into the grid.
 */
package com.brarira.zarith.group;

import com.brarira.zarith.network.ZarithNetwork;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ObjIntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * The block entities of one group: an integer-keyed map of block entity per grid cell,
 * each living at a real hosted position, plus the group's deferred block-tick and
 * block-event queues.
 */
public final class CellBlockEntities {
	/**
	 * Due ticks run earliest trigger time first, then by lower priority value, then by sub-tick
	 * order; two ticks due at the same game time fall back to priority.
	 */
	private static final Comparator<Tick> TICK_ORDER =
			Comparator.comparingLong(Tick::due).thenComparingInt(Tick::priority).thenComparingLong(Tick::order);

	private final BlockGroupEntity group;
	/** This group's hosting slot, or -1 while unregistered. */
	private int slot = -1;
	/** Cells that own a block entity, cell -> object. */
	private final Int2ObjectOpenHashMap<BlockEntity> byCell = new Int2ObjectOpenHashMap<>();
	/** Cached tickers for the ticking entities, so ticking rebuilds nothing. */
	private final Int2ObjectOpenHashMap<BlockEntityTicker<BlockEntity>> tickers = new Int2ObjectOpenHashMap<>();
	/** The grid the map was built for, and its version; rebuilt when either changes. */
	private BlockGrid seenGrid;
	/**
	 * Only meaningful while seenGrid is non-null; sync compares it with grid.version() to detect
	 * in-place edits.
	 */
	private int seenVersion;

	/** Deferred block ticks, run from the group's own tick on the server in vanilla's order. */
	private final List<Tick> ticks = new ArrayList<>();
	/** Deferred block events, fired from the group's own tick on the server. */
	private final List<Event> events = new ArrayList<>();

	/**
	 * Due is a game time compared against the level's game time in runTicks; pos and block
	 * identity are what hasScheduled uses to de-duplicate.
	 */
	private record Tick(BlockPos pos, Block block, long due, int priority, long order) {}

	/**
	 * Record equality covers all four fields, so blockEvent skips only an exact repeat.
	 */
	private record Event(BlockPos pos, Block block, int type, int data) {}

	CellBlockEntities(BlockGroupEntity group) {
		this.group = group;
	}

	/** Register with the hosting registry. */
	void join() {
		// A second join keeps the slot already held, and the entities in it, rather than taking
		// another.
		if (slot < 0) {
			slot = HostedBlocks.register(group);
			// Force the next sync to re-walk whatever grid is current.
			seenGrid = null;
		}
	}

	/** This group's hosting slot, or -1 while unregistered. */
	int slot() {
		return slot;
	}

	/** Release the hosting slot and drop all entity state. */
	void leave() {
		// Unregister ignores a negative slot and frees it only while it still belongs to this
		// group, so leave is harmless when not joined.
		HostedBlocks.unregister(group, slot);
		slot = -1;
		for (BlockEntity be : byCell.values()) {
			be.setRemoved();
		}
		byCell.clear();
		tickers.clear();
		ticks.clear();
		events.clear();
		// With slot at -1, sync returns early until join runs again.
		seenGrid = null;
	}

	private Level level() {
		return group.level();
	}

	/** The hosted position of a cell, or null when none. */
	public BlockPos pos(int cell) {
		BlockGrid grid = group.grid();
		// Null before join or for a cell the grid lacks; HostedBlocks.pos also yields null outside
		// the slot footprint or the level height.
		return slot >= 0 && grid.exists(cell)
				? HostedBlocks.pos(level(), slot, grid.x(cell), grid.y(cell), grid.z(cell)) : null;
	}

	/** The block entity at a cell, or null. */
	public BlockEntity get(int cell) {
		sync();
		return byCell.get(cell);
	}

	/** The block entity at a hosted position, or null unless it really sits at {@code pos}. */
	public BlockEntity at(BlockPos pos) {
		sync();
		// Cell lookup uses only the position modulo one slot's square, so a position in another
		// slot can map to the same cell; the equality check below rejects that case.
		int cell = HostedBlocks.cell(group, pos);
		BlockEntity be = cell == -1 ? null : byCell.get(cell);
		return be != null && be.getBlockPos().equals(pos) ? be : null;
	}

	/** True when no cell owns a block entity. */
	public boolean isEmpty() {
		sync();
		return byCell.isEmpty();
	}

	/** Install an entity as its cell's own, when it fits the cell's block. */
	void put(BlockEntity be) {
		sync();
		int cell = HostedBlocks.cell(group, be.getBlockPos());
		// Entities outside any live cell, or whose type does not accept the cell's current state,
		// are ignored.
		if (cell == -1 || !be.getType().isValid(group.grid().state(cell))) {
			return;
		}
		// A different entity already in the cell is replaced and marked removed; putting the same
		// object again leaves it live.
		BlockEntity old = byCell.put(cell, be);
		if (old != null && old != be) {
			old.setRemoved();
		}
		be.setLevel(level());
		// Revives an entity that was marked removed earlier, so tick will run it again.
		be.clearRemoved();
		ticker(cell, be);
	}

	/** Drop a cell's entity and its saved data. */
	void remove(BlockPos pos) {
		int cell = HostedBlocks.cell(group, pos);
		if (cell == -1) {
			return;
		}
		BlockEntity be = byCell.remove(cell);
		tickers.remove(cell);
		if (be != null) {
			be.setRemoved();
		}
		// Clearing the saved tag stops a later create from reloading the dropped entity's data.
		group.grid().setBlockEntity(cell, null);
	}

	/** A cell's block changed: create the right entity, or drop a stale one. */
	void stateChanged(int cell, BlockState state) {
		sync();
		BlockEntity be = byCell.get(cell);
		// A type that no longer accepts the new state means the old entity and its saved data are
		// discarded; if the new state has an entity, a fresh one is then created below.
		if (be != null && !be.getType().isValid(state)) {
			group.grid().setBlockEntity(cell, null);
			byCell.remove(cell);
			tickers.remove(cell);
			be.setRemoved();
			be = null;
		}
		if (be != null) {
			// A kept entity takes the new state and its ticker is resolved again, since another
			// state can have a different ticker or none.
			be.setBlockState(state);
			ticker(cell, be);
		} else if (state.hasBlockEntity()) {
			create(cell, state);
		}
	}

	/** Bring the map in line with a changed grid or version, keeping the entities that
	 *  still fit. Called lazily from each entry point. */
	private void sync() {
		BlockGrid grid = group.grid();
		// Nothing to do before join, with no grid, or when the same grid object still reports the
		// same version.
		if (slot < 0 || grid == null || grid == seenGrid && grid.version() == seenVersion) {
			return;
		}
		if (grid != seenGrid) {
			// A different grid: the map rebuilds from scratch.
			for (BlockEntity be : byCell.values()) {
				be.setRemoved();
			}
			byCell.clear();
			tickers.clear();
		}
		// Recorded before pruning so the pass below works against this grid and version.
		seenGrid = grid;
		seenVersion = grid.version();
		// Drop only the stale entries, in place.
		if (!byCell.isEmpty()) {
			for (ObjectIterator<Int2ObjectMap.Entry<BlockEntity>> it = byCell.int2ObjectEntrySet().iterator(); it.hasNext();) {
				Int2ObjectMap.Entry<BlockEntity> entry = it.next();
				int cell = entry.getIntKey();
				BlockEntity be = entry.getValue();
				// An entry survives only if its cell is live, its type accepts the cell's state
				// and its own position equals the cell's current hosted position.
				boolean fits = grid.isLive(cell) && be.getType().isValid(grid.state(cell));
				if (fits && be.getBlockPos().equals(pos(cell))) {
					// Identity comparison: the state is reassigned only when the grid now holds a
					// different object.
					if (be.getBlockState() != grid.state(cell)) {
						be.setBlockState(grid.state(cell));
					}
				} else {
					// An entity that still fits its block but sits at the wrong position is
					// saved back to the grid on the server, so the pass below reloads it;
					// otherwise the cell's saved data is cleared.
					if (fits && !level().isClientSide()) {
						grid.setBlockEntity(cell, be.saveWithFullMetadata(level().registryAccess()));
					} else if (grid.exists(cell)) {
						grid.setBlockEntity(cell, null);
					}
					// Removal goes through the iterator so the entry iteration stays valid.
					it.remove();
					tickers.remove(cell);
					be.setRemoved();
				}
			}
		}
		// Adopt any block entity cells the grid has but the map does not.
		for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
			BlockState state = grid.state(cell);
			if (state.hasBlockEntity() && !byCell.containsKey(cell)) {
				create(cell, state);
			}
		}
	}

	/** Create a cell's entity from its block: loaded from its saved data on the server
	 *  when there is any, fresh otherwise. */
	private void create(int cell, BlockState state) {
		BlockPos pos = pos(cell);
		if (pos == null || !(state.getBlock() instanceof EntityBlock block)) {
			return;
		}
		Level level = level();
		// Only the server reads saved tags; the client always builds a fresh entity and receives
		// its data through clientLoad.
		CompoundTag tag = level.isClientSide() ? null : group.grid().blockEntity(cell);
		BlockEntity be = tag != null ? BlockEntity.loadStatic(pos, state, tag, level.registryAccess()) : null;
		// A missing tag or a failed load falls back to a fresh entity from the block.
		if (be == null) {
			be = block.newBlockEntity(pos, state);
		}
		if (be == null) {
			return;
		}
		// Once the entity owns its data the tag is cleared, so a later create for this cell cannot
		// reload stale data; flush writes it back.
		group.grid().setBlockEntity(cell, null);
		be.setLevel(level);
		byCell.put(cell, be);
		ticker(cell, be);
	}

	/** Cache a cell's ticker, or drop it. */
	private void ticker(int cell, BlockEntity be) {
		// Resolved from the entity's current state, so a state change can add or remove the
		// ticker.
		BlockEntityTicker<BlockEntity> ticker = be.getBlockState().getTicker(level(), be.getType());
		if (ticker == null) {
			tickers.remove(cell);
		} else {
			tickers.put(cell, ticker);
		}
	}

	/** The tick: cached block entity tickers, then on the server the deferred ticks and block events. */
	void tick() {
		sync();
		Level level = level();
		if (!tickers.isEmpty()) {
			// Ticking runs over a snapshot of the keys, so a ticker that changes the maps does not
			// disturb the loop.
			int[] cells = tickers.keySet().toIntArray();
			for (int cell : cells) {
				BlockEntityTicker<BlockEntity> ticker = tickers.get(cell);
				BlockEntity be = byCell.get(cell);
				// Skips entities removed or invalidated by an earlier ticker in the same pass.
				if (ticker != null && be != null && !be.isRemoved() && be.getType().isValid(be.getBlockState())) {
					ticker.tick(level, be.getBlockPos(), be.getBlockState(), be);
				}
			}
		}
		if (level instanceof ServerLevel server) {
			runTicks(server);
			runEvents(server);
		}
	}

	/** Whether a tick for (pos, block) is already scheduled. */
	public boolean hasScheduled(BlockPos pos, Object type) {
		for (Tick tick : ticks) {
			// Block comparison is by identity; since type is an Object, a non-Block type never
			// matches.
			if (tick.block == type && tick.pos.equals(pos)) {
				return true;
			}
		}
		return false;
	}

	/** Schedule a deferred block tick. */
	public void schedule(ScheduledTick<?> tick) {
		// Non-Block tick types and repeats of an already queued (pos, block) pair are dropped.
		if (!(tick.type() instanceof Block block) || hasScheduled(tick.pos(), block)) {
			return;
		}
		ticks.add(new Tick(tick.pos().immutable(), block, tick.triggerTick(), tick.priority().getValue(), tick.subTickOrder()));
	}

	/** Service the due ticks against the group's real blocks, in vanilla's order. */
	private void runTicks(ServerLevel level) {
		if (ticks.isEmpty()) {
			return;
		}
		long now = level.getLevelData().getGameTime();
		List<Tick> due = new ArrayList<>();
		// ArrayList.add always returns true, so this single pass both collects each due tick and
		// removes it from the queue; ticks scheduled by the ticks run below stay queued for a
		// later call.
		ticks.removeIf(queued -> queued.due <= now && due.add(queued));
		if (due.isEmpty()) {
			return;
		}
		due.sort(TICK_ORDER);
		for (Tick tick : due) {
			// A tick may remove the group, and the rest of the batch is then abandoned.
			if (group.isRemoved()) {
				return;
			}
			// Only fire while the position still maps to a live cell of this group.
			if (HostedBlocks.cell(group, tick.pos) == -1) {
				continue;
			}
			BlockState state = level.getBlockState(tick.pos);
			// Fires only while the real block is still the one the tick was scheduled for.
			if (state.is(tick.block)) {
				state.tick(level, tick.pos, level.getRandom());
			}
		}
	}

	/** Queue a deferred block event. */
	public void blockEvent(BlockPos pos, Block block, int type, int data) {
		Event event = new Event(pos.immutable(), block, type, data);
		if (!events.contains(event)) {
			events.add(event);
		}
	}

	/** Fire the deferred events against the group's real blocks and sync the ones that
	 *  triggered. Events queued by triggers run in further rounds, up to 16. */
	private void runEvents(ServerLevel level) {
		// Each round fires a snapshot of the queue and clears it, so events queued by triggers
		// form the next round; anything still queued after 16 rounds is dropped by the final
		// clear.
		for (int loops = 0; !events.isEmpty() && loops < 16; loops++) {
			List<Event> batch = new ArrayList<>(events);
			events.clear();
			for (Event event : batch) {
				// Only fire while the position still maps to a live cell of this group.
				if (HostedBlocks.cell(group, event.pos) == -1) {
					continue;
				}
				BlockState state = level.getBlockState(event.pos);
				// Only events whose trigger returns true are sent on to clients.
				if (state.is(event.block) && state.triggerEvent(level, event.pos, event.type, event.data)) {
					// The trigger may have changed the group, so look the cell up again.
					int cell = HostedBlocks.cell(group, event.pos);
					if (cell != -1) {
						ZarithNetwork.sendBlockEvent(group, cell, event.type, event.data);
					}
				}
			}
		}
		events.clear();
	}

	/** Write every entity into the grid's cell table. */
	void flush() {
		sync();
		for (Int2ObjectMap.Entry<BlockEntity> entry : byCell.int2ObjectEntrySet()) {
			// Entities stay in the map; the written tags are snapshots of their current data.
			group.grid().setBlockEntity(entry.getIntKey(), entry.getValue().saveWithFullMetadata(level().registryAccess()));
		}
	}

	/** Write the given cells' entities into the grid's cell table. */
	void flush(IntList cells) {
		sync();
		for (int i = 0; i < cells.size(); i++) {
			BlockEntity be = byCell.get(cells.getInt(i));
			if (be != null) {
				group.grid().setBlockEntity(cells.getInt(i), be.saveWithFullMetadata(level().registryAccess()));
			}
		}
	}

	/** Send every block entity's non-empty update tag to one player. */
	void sendAll(ServerPlayer player) {
		sync();
		for (Int2ObjectMap.Entry<BlockEntity> entry : byCell.int2ObjectEntrySet()) {
			CompoundTag tag = entry.getValue().getUpdateTag(level().registryAccess());
			if (!tag.isEmpty()) {
				ZarithNetwork.sendBlockEntity(player, group, entry.getIntKey(), tag);
			}
		}
	}

	/** Send a block entity's update tag to watchers, when it has an update packet. */
	public void sendUpdate(BlockPos pos) {
		BlockEntity be = at(pos);
		// An entity without an update packet sends nothing to clients.
		if (be == null || be.getUpdatePacket() == null) {
			return;
		}
		// The at lookup succeeded, so this cell is live and not -1.
		int cell = HostedBlocks.cell(group, pos);
		ZarithNetwork.sendBlockEntity(group, cell, be.getUpdateTag(level().registryAccess()));
	}

	/** Client: load a block entity's synced data into its existing entity. */
	public void clientLoad(int cell, CompoundTag tag) {
		BlockEntity be = get(cell);
		if (be != null) {
			// Problems while loading are discarded, not reported.
			be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
					level().registryAccess(), tag));
		}
	}

	/** Client: a block event, run directly against the group's real block. */
	public void clientEvent(int cell, int type, int data) {
		BlockPos pos = pos(cell);
		if (pos == null || !group.grid().isLive(cell)) {
			return;
		}
		// Uses the grid's state for the cell rather than reading the level.
		BlockState state = group.grid().state(cell);
		state.triggerEvent(level(), pos, type, data);
	}

	/** Visit every block entity with its cell. */
	public void forEach(ObjIntConsumer<BlockEntity> action) {
		// The action must not add or remove entries, as it runs inside the map's own iteration.
		sync();
		for (Int2ObjectMap.Entry<BlockEntity> entry : byCell.int2ObjectEntrySet()) {
			action.accept(entry.getValue(), entry.getIntKey());
		}
	}
}
