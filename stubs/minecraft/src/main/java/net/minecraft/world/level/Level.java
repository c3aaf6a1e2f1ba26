// Stand-in for Minecraft's Level: block states by position over a flat terrain (stone below y = 0 down
// to -64, air above, build height -64..319, every chunk loaded), block entities, entities by id and
// UUID, scheduled block ticks, neighbour updates, rain, and effects and block changes handed to sinks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

/**
 * Keeps blocks in a map of placed states over fixed flat terrain instead of generated chunks, so
 * hasChunk is always true, isLoaded checks only build height and horizontal bounds, and the
 * dimension and difficulty are fixed. setBlock ignores every flag but UPDATE_NEIGHBORS, sends no
 * shape updates (neighborShapeChanged does nothing) and reports each change to blockChanges;
 * removeBlock ignores movedByPiston and always writes air, where Minecraft leaves the block's
 * fluid behind. getHeight gives the same column top for every heightmap type, taken only from
 * placed blocks at y >= 0 that collide or hold a fluid, and sky light is just 15 at or above that
 * top and 0 below, with no spreading. isRainingAt reads that same column top and skips the sky and
 * biome checks Minecraft makes. Sounds and level events become text lines for effects, dropping
 * volume, pitch and the excluded entity, and playLocalSound does nothing.
 */
public abstract class Level implements SignalGetter, LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.<Level>createRegistryKey(Identifier.withDefaultNamespace("dimension")),
            Identifier.withDefaultNamespace("overworld"));
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private final boolean isClientSide;
    private final RegistryAccess registryAccess;
    private final Long2ObjectOpenHashMap<BlockState> placed = new Long2ObjectOpenHashMap<>();
    private final Long2IntOpenHashMap rainTops = new Long2IntOpenHashMap();
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    private final Int2ObjectLinkedOpenHashMap<Entity> entities = new Int2ObjectLinkedOpenHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final WorldBorder border = new WorldBorder();
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem();
    public final RandomSource random = RandomSource.create();
    protected boolean raining;
    protected long gameTime;
    private long subTickCount;
    /** Where sounds, particles and level events go, one line each (the host may print them). */
    public Consumer<String> effects = line -> { };
    /** Where each block change goes (a host's client mirrors the server's blocks from it). */
    public BiConsumer<BlockPos, BlockState> blockChanges = (pos, state) -> { };
    private final LevelData levelData = new LevelData() {
        @Override
        public long getGameTime() {
            return gameTime;
        }

        @Override
        public boolean isRaining() {
            return raining;
        }
    };

    protected Level(boolean isClientSide, RegistryAccess registryAccess) {
        this.isClientSide = isClientSide;
        this.registryAccess = registryAccess;
        rainTops.defaultReturnValue(-1);
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public Difficulty getDifficulty() {
        return Difficulty.NORMAL;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    // ---- blocks

    public int getMinY() {
        return MIN_Y;
    }

    public int getHeight() {
        return HEIGHT;
    }

    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_Y || pos.getY() > getMaxY();
    }

    /** Inside the build height and the world's horizontal limits. */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    private static BlockState terrain(int y) {
        return y >= MIN_Y && y < 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = placed.get(pos.asLong());
        return state != null ? state : terrain(pos.getY());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Puts state at pos; with flag 1 the neighbours hear of it. False when nothing changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        pos = pos.immutable();
        if (state == terrain(pos.getY())) placed.remove(pos.asLong()); else placed.put(pos.asLong(), state);
        updateRainTop(pos, state);
        blockChanges.accept(pos, state);
        if (old.getBlock() != state.getBlock()) {
            removeBlockEntity(pos);
            if (state.getBlock() instanceof EntityBlock block) {
                BlockEntity be = block.newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            }
        } else if (getBlockEntity(pos) != null) {
            getBlockEntity(pos).setBlockState(state);
        }
        if (!isClientSide) state.onPlace(this, pos, old, false);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && recursionLeft > 0) updateNeighborsAt(pos, old.getBlock());
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void updateNeighborsAt(BlockPos pos, Block source) {
        for (Direction d : Direction.values()) neighborChanged(pos.relative(d), source, null);
    }

    public void neighborChanged(BlockPos pos, Block source, Orientation orientation) {
        getBlockState(pos).handleNeighborChanged(this, pos, source, orientation, false);
    }

    /** A neighbour's shape changed: no block of the stand-in reshapes itself after its neighbours. */
    public void neighborShapeChanged(Direction direction, BlockPos pos, BlockPos neighborPos, BlockState neighborState,
            int flags, int recursionLeft) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(be.getBlockPos().asLong(), be);
        if (old != null && old != be) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    protected List<BlockEntity> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        blockTicks.schedule(new ScheduledTick<>(block, pos.immutable(), gameTime + delay, TickPriority.NORMAL,
                subTickCount++));
    }

    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos pos : between(box, 0)) {
            if (!getFluidState(pos).isEmpty()) return true;
        }
        return false;
    }

    private static Iterable<BlockPos> between(AABB box, int margin) {
        return BlockPos.betweenClosed(
                new BlockPos(Mth.floor(box.minX) - margin, Mth.floor(box.minY) - margin, Mth.floor(box.minZ) - margin),
                new BlockPos(Mth.floor(box.maxX) + margin, Mth.floor(box.maxY) + margin, Mth.floor(box.maxZ) + margin));
    }

    /** The block collision shapes (placed in the world) that reach into box. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : between(box, 1)) {
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            if (shape.isEmpty()) continue;
            shape = shape.move(pos.getX(), pos.getY(), pos.getZ());
            for (AABB part : shape.toAabbs()) {
                if (part.intersects(box)) {
                    shapes.add(shape);
                    break;
                }
            }
        }
        return shapes;
    }

    /** The boxes of entities that others collide with (none of the stand-in's own). */
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (Entity other : getEntities(entity, box)) {
            if (other.canBeCollidedWith(entity)) shapes.add(Shapes.create(other.getBoundingBox()));
        }
        return shapes;
    }

    public boolean noCollision(Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext() && getEntityCollisions(entity, box).isEmpty();
    }

    /** clip, and a miss that ends beyond the world border is marked as a border hit. */
    public BlockHitResult clipIncludingBorder(ClipContext context) {
        BlockHitResult hit = clip(context);
        Vec3 to = context.getTo();
        return hit.getType() == HitResult.Type.MISS && !border.isWithinBounds(to.x, to.z) ? hit.hitBorder() : hit;
    }

    /** One above the highest block at y >= 0 that collides or holds a fluid, 0 over bare terrain. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return Math.max(rainTops.get(BlockPos.asLong(x, 0, z)), -1) + 1;
    }

    /** Sky light is full at and above the column's height, none below; block light is what the block gives off. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return getBlockState(pos).getLightEmission();
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
    }

    // ---- weather

    public boolean isRaining() {
        return raining;
    }

    /** Rain falls at pos when it rains and nothing solid or liquid stands above it. */
    public boolean isRainingAt(BlockPos pos) {
        return raining && pos.getY() > Math.max(rainTops.get(BlockPos.asLong(pos.getX(), 0, pos.getZ())), -1);
    }

    private static boolean blocksRain(BlockState state) {
        return !state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()
                || !state.getFluidState().isEmpty();
    }

    /** Keeps the highest rain-blocking placed block at y >= 0 of each column. */
    private void updateRainTop(BlockPos pos, BlockState state) {
        long column = BlockPos.asLong(pos.getX(), 0, pos.getZ());
        int top = rainTops.get(column);
        if (blocksRain(state)) {
            if (pos.getY() > top) rainTops.put(column, pos.getY());
        } else if (pos.getY() == top) {
            rainTops.remove(column);
            for (int y = top - 1; y >= 0; y--) {
                if (blocksRain(getBlockState(new BlockPos(pos.getX(), y, pos.getZ())))) {
                    rainTops.put(column, y);
                    break;
                }
            }
        }
    }

    // ---- entities

    /** Takes in an entity: it is found by id and UUID until it is removed. */
    protected void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.setLevelCallback(new EntityInLevelCallback() {
            @Override
            public void onMove() {
            }

            @Override
            public void onRemove(Entity.RemovalReason reason) {
                entities.remove(entity.getId());
                entitiesByUuid.remove(entity.getUUID());
                onEntityRemoved(entity);
            }
        });
    }

    protected void onEntityRemoved(Entity entity) {
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Entity getEntity(UUID uuid) {
        return entitiesByUuid.get(uuid);
    }

    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<? extends T> getEntities(EntityType<T> type, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.getType() == type && filter.test((T) e)) out.add((T) e);
        }
        return out;
    }

    public abstract List<? extends Player> players();

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    // ---- effects

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        effects.accept(String.format("sound %s %.2f %.2f %.2f", sound.location(), x, y, z));
    }

    /** A sound only this side hears: none on the server. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
    }

    public void levelEvent(Entity except, int type, BlockPos pos, int data) {
        effects.accept("event " + type + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + data);
    }
}
