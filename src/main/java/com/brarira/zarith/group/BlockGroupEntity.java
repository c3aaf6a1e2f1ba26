package com.brarira.zarith.group;

import com.brarira.zarith.Zarith;
import com.brarira.zarith.api.SolidCollision;
import com.brarira.zarith.api.SolidFrame;
import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;
import com.brarira.zarith.core.physics.BodySettings;
import com.brarira.zarith.core.physics.BodyShape;
import com.brarira.zarith.core.physics.JointSettings;
import com.brarira.zarith.core.physics.PhysicsBody;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.core.structure.StructureSolver;
import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.physics.ArrowPins;
import com.brarira.zarith.physics.BlockBodies;
import com.brarira.zarith.physics.BlockTools;
import com.brarira.zarith.physics.Grabs;
import com.brarira.zarith.physics.LevelPhysics;
import com.brarira.zarith.physics.Links;
import com.brarira.zarith.physics.NearbyEntities;

import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public abstract class BlockGroupEntity extends Entity implements ZarithSolid {
    /**
     * Damage type used when a grouped body strikes a living entity.
     */
    public static final ResourceKey<DamageType> CRUSHING =
            ResourceKey.create(Registries.DAMAGE_TYPE, Zarith.id("physics_block"));
    /**
     * Blocks the body passes through instead of colliding with when its
     * "pass through soft terrain" option is on.
     */
    public static final TagKey<Block> SOFT_TERRAIN =
            TagKey.create(Registries.BLOCK, Zarith.id("soft_terrain"));
    private static final EntityDataAccessor<Integer> DATA_HOLDER =
            SynchedEntityData.defineId(BlockGroupEntity.class, EntityDataSerializers.INT);

    /* ---- Contact sounds & impact actions ---- */
    private static final float IMPACT_THRESHOLD = 3.0F;   // min velocity change that counts as an impact
    protected static final float HEAVY_IMPACT = 6.5F;       // heavier sound above this
    private static final float CRUSH_SPEED = 4.0F;        // crush requires crashing hard
    private static final int MAX_IMPACTS_PER_TICK = 5;

    /* ---- Resting detection ---- */
    private static final float FREEZE_SPEED = 0.12F;  // m/s
    private static final float FREEZE_SPIN = 0.06F; // rad/s
    private static final int FREEZE_TICKS = 30;    // ~1.5s
    protected static final float PLAYER_MASS = 70.0F; // kg, for player pushes
    private static final double RIDE_REACH = 0.15;  // how far below a rider counts
    private static final double LIFT_LIMIT = 0.6;   // how high a surface may lift a rider
    private static final double PUSH_LIMIT = 3.0; // reach for pushing entities clear
    private static final double CONTACT_GAP = 1.0E-5; // separation left by a push
    private static final double RESTING_FALL = -0.0784;   // resting fall velocity
    private static final double EPS = 1.0E-7;
    private static final double NONE = Double.MAX_VALUE;

    /* ---- Fluids ---- */
    private static final int MAX_BURST_PARTICLES = 20;
    private static final int FINE_CELLS = 8;   // bodies this small are sampled per corner
    private static final float HEAVE_DAMPING = 6.0F;
    private static final double SWELL_K1 = 0.35;
    private static final double SWELL_K2 = 0.22;
    private static final double SWELL_W1 = 0.9;
    private static final double SWELL_W2 = 0.55;
    private static final float KNOCKBACK_SCALE = 12.0F;
    private static final int MAX_SNAPSHOTS = 40;  // ~2s at 20 Hz

    // Clients render each tick this many ticks behind the server, so poses always
    // sit between two known snapshots and movement comes out smooth.
    private static final double INTERPOLATION_DELAY = 2.0;
    /**
     * Reach slack beyond vanilla's pick/use range, covering latency and
     * movement between client and server ticks.
     */
    protected static final double REACH_SLACK = 2.5;

    /* ---- Cell contents ---- */
    protected BlockGrid grid = new BlockGrid();
    private final CellBlockEntities blockEntities = new CellBlockEntities(this);
    // Whether the body sits square on the world grid; see WorldBridge.
    final WorldBridge.Tracker bridge = new WorldBridge.Tracker();

    /* ---- Session-only state ---- */
    // The live pose on the server: the body is authoritative, saved and synced.
    protected final Vector3d origin = new Vector3d();
    protected final Quaternionf rotation = new Quaternionf();
    // The render trail. On the server it follows the body; on the client it
    // advances one interpolated step a tick.
    protected final Vector3d prevOrigin = new Vector3d();
    protected final Quaternionf prevRotation = new Quaternionf();
    // A rolling history of server poses (client only). Rendering reads the pair of
    // snapshots a tick or so behind the server and blends between them, so motion
    // is smooth instead of stepping at the network rate.
    private final List<Snapshot> snapshots = new ArrayList<>();
    // Where rendering samples the pose, measured against this client's own ticks.
    // Estimated from the arrival times of snapshots.
    private double clockOffset;
    private boolean clockSet;
    private final Int2IntOpenHashMap predictedBreaks = new Int2IntOpenHashMap();
    protected PhysicsBody body;
    protected final GroupJoints joints = new GroupJoints(this);
    protected GroupVehicle vehicle;
    private boolean passesSoft;   // whether the body passes through soft terrain
    // Session-only carry across the unload gap, converted to body velocities on
    // the first tick after reload.
    protected final Vector3f pendingLinear = new Vector3f();
    protected final Vector3f pendingAngular = new Vector3f();
    // The body's velocities this tick and last, with last tick's rotation.
    protected final Vector3f linear = new Vector3f();
    protected final Vector3f angular = new Vector3f();
    private final Vector3f lastLinear = new Vector3f();
    private final Vector3f lastAngular = new Vector3f();
    private final Quaternionf lastRotation = new Quaternionf();
    private boolean hasLast;
    private boolean wasAwake = true;
    protected int restingTicks;
    private int slowTicks;
    protected boolean loadAsleep;
    protected int soundCooldown;
    private int splashCooldown;
    private int fizzCooldown;
    private final Map<UUID, Long> lastMineTick = new HashMap<>();
    private final Map<UUID, Long> lastPushTick = new HashMap<>();
    /**
     * Tick of the last push request sent to the server.
     */
    private int lastPushRequest;
    protected final BitSet wetCells = new BitSet();
    private boolean nearFluid;
    protected boolean swaying;
    private int riderSignature;
    private int stillTicks;
    private boolean structureDirty;
    // Set while the body breaks apart, so pieces spawned then may become debris
    // and slip.
    private boolean breakingApart;
    private final IntArrayList pendingBreaks = new IntArrayList();
    private final Int2FloatOpenHashMap wear = new Int2FloatOpenHashMap();
    // Whether this body is a crumbled fragment.
    private boolean debris;
    private int slipTicks;
    private float restFriction = -1F;
    private static final int SLIP_TICKS = 40;
    private static final float SLIP_FRICTION = 0.05F;
    private int debrisRestTicks;
    /**
     * At most this many cells crumble into debris when a body breaks apart.
     */
    public static int debrisMaxBlocks = 3;
    /**
     * Ticks a debris body may rest before vanishing.
     */
    public static int debrisLifetimeTicks = 1200;
    /**
     * Impact strength above which cells start to wear.
     */
    public static float impactBreakSpeed = 7F;
    private static final int MAX_IMPACT_BREAKS = 4;
    /**
     * Structural check cap, in cells; larger builds never collapse from bonds.
     */
    public static int maxStructureBlocks = 60_000;
    private static final double STILL_DISTANCE_SQ = 1.0E-6;
    private static final float STILL_DOT = 0.9999999F;
    private UUID thrower;
    private int throwerTicks;
    /**
     * Live fires: grid position packed in a {@code long} -&gt; burn age 0..15.
     * A cell can be on fire and still stand.
     */
    protected final Long2IntOpenHashMap fires = new Long2IntOpenHashMap();
    private boolean fireDirty;
    private boolean solid = true;
    private boolean softSolid;  // whether soft cells collide, as reported to clients
    private final List<Collider> colliders = new ArrayList<>();
    /**
     * Buckets {@link #colliders} by their 8-cell home brick, so a query
     * inspects only nearby ones instead of the whole list.
     */
    private final Long2ObjectOpenHashMap<IntArrayList> colliderBricks = new Long2ObjectOpenHashMap<>();
    /**
     * Collider count from which {@link #colliderBricks} is built.
     */
    private static final int INDEX_FROM = 48;
    private int collidersVersion = -1;
    private final Quaternionf colliderRotation = new Quaternionf(Float.NaN, 0, 0, 0);
    private final Vector3d colliderOrigin = new Vector3d(Double.NaN, 0, 0);
    private int poseStamp;   // bumped whenever the pose changes
    private final SolidFrame frame = new SolidFrame();
    private final SolidFrame before = new SolidFrame();
    private final Quaternionf beforeRotation = new Quaternionf(Float.NaN, 0, 0, 0);
    private double sweepNx, sweepNy = 1, sweepNz;   // sweep's last surface normal
    private AABB cachedBounds = new AABB(0, 0, 0, 1, 1, 1);
    /**
     * Highest top per column, sampled at several points.
     */
    private final Long2DoubleOpenHashMap cover = new Long2DoubleOpenHashMap();
    // The top per column -- centre samples only.
    private final Long2DoubleOpenHashMap shadeTops = new Long2DoubleOpenHashMap();
    // Cells holding colliders big enough to cast shade.
    private final LongOpenHashSet shadeCells = new LongOpenHashSet();
    private boolean coverDirty = true;
    private final Long2DoubleOpenHashMap columnTops = new Long2DoubleOpenHashMap();
    private int columnTopsStamp = -1;
    private final StuckArrows arrows = new StuckArrows();
    /**
     * Opaque slot for the client render backend. Never touch it here.
     */
    public Object renderCache;

    protected BlockGroupEntity(EntityType<? extends BlockGroupEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;     // physics is driven by the body, not the entity
        this.blocksBuilding = false;   // doesn't block block placement
    }

    /**
     * Seeds a fresh body's grid, pose and velocities. The physics body itself is
     * created once the entity ticks in a level.
     */
    protected void setup(BlockGrid blocks, Vector3d at, Quaternionf turn,
                         Vector3f linearVelocity, Vector3f angularVelocity) {
        this.grid = blocks;
        this.origin.set(at);
        this.rotation.set(turn);
        this.prevOrigin.set(at);
        this.prevRotation.set(turn);
        pendingLinear.set(linearVelocity);
        pendingAngular.set(angularVelocity);
        updateDerived();
    }

    /**
     * Creates a bare, unspawned piece of the same type for a split.
     */
    protected abstract BlockGroupEntity newPiece(ServerLevel level);

    private record Collider(int cellId, double lx, double ly, double lz, double hx, double hy, double hz,
                            double[] at, AABB[] coarse, int[] stamp) {
        double x() {
            return at[0];
        }

        double y() {
            return at[1];
        }

        double z() {
            return at[2];
        }
    }

    /**
     * One buffered server pose, stamped with the server's game time.
     */
    private record Snapshot(double time, Vector3d origin, Quaternionf rotation) {
    }

    /**
     * A collision detected during a tick: the cell, how hard, where and in
     * which direction.
     */
    public record Impact(int cell, float strength, Vector3d at, Vector3f direction) {
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HOLDER, -1);
    }

    /**
     * Per-cell density. Massless cells return {@code 0}.
     */
    protected float cellDensity(int cell) {
        return grid.kind(cell).hasMass() ? BlockBodies.density(grid.state(cell)) : 0F;
    }

    /**
     * Adjusts the settings of a fresh body before it is created. Default takes
     * friction from the first solid cell's block.
     */
    protected void configureBody(BodySettings settings) {
        int first = firstSolid();
        settings.friction = first < 0 ? 0.6F
                : BlockBodies.friction(grid.state(first).getBlock().getFriction());
        settings.restitution = 0.1F;
    }

    /**
     * Whether the group collides with entities. False leaves it driven by forces
     * only — it falls, floats, drags and adds weight, but pushes nothing out.
     * Re-read each tick.
     */
    protected boolean wantsSolid() {
        return true;
    }

    /**
     * Whether soft cells block entities as well. Re-read each tick.
     */
    protected boolean softBlocksEntities() {
        return false;
    }

    /**
     * Buoyant mass of a cell while in a fluid.
     */
    protected float buoyancy(int cell) {
        return 0F;
    }

    /**
     * Drag of a cell in a fluid; lava drags harder than water.
     */
    protected float fluidDrag(int cell, boolean lava) {
        return cellDensity(cell) * (lava ? 2.1F : 0.5F);
    }

    // Speed of the fluid current carrying the body; 0 = none.
    protected float currentSpeed() {
        return 0F;
    }

    // Amount of swell pushing the body around; 0 = still.
    protected double swayAmount() {
        return 0D;
    }

    // Share of a standing rider's weight that presses on the body.
    protected float riderWeightShare() {
        return 1F;
    }

    protected float landingShare() {
        return 1F;
    }

    // Strength of a push from a player or mob. Light bodies get a relatively
    // stronger push, heavy ones a weaker one, within a cap.
    protected float pushImpulse(float share) {
        return mass() * Math.min(1.5F, 0.7F * share
                * Mth.clamp(700F / Math.max(mass(), 1F), 0.4F, 1.5F));
    }

    protected boolean burns() {
        return true;
    }

    /**
     * Whether fires on this body may light blocks in the world.
     */
    protected boolean fireSpreadsToWorld() {
        return true;
    }

    /**
     * Whether this body smashes entities it ploughs into.
     */
    protected boolean crushes() {
        return true;
    }

    // Grows with the closing speed and the body's mass, and caps out.
    protected float crushDamage(float closing) {
        return Math.min(20F, (2F + (closing - CRUSH_SPEED) * 1.5F)
                * Mth.clamp(mass() / 700F, 0.25F, 2F));
    }

    // Subclasses may use their own damage type.
    protected ResourceKey<DamageType> crushDamageType() {
        return CRUSHING;
    }

    // Credits crush damage to the player who last threw the body, if any.
    protected Player crushAttacker(ServerLevel level) {
        return thrower != null ? level.getPlayerByUUID(thrower) : null;
    }

    /**
     * Whether cells carry loads with their own material strength.
     */
    protected boolean bearsLoad() {
        return false;
    }

    // How much a cell's bonds withstand, from its block hardness.
    protected float bondStrength(int cell) {
        BlockState state = grid.state(cell);
        float hardness = state.getBlock().defaultDestroyTime();
        if (hardness < 0F) return 1000F;   // indestructible
        return Mth.clamp(hardness, 0.2F, 10F) / 1.5F;
    }

    /**
     * Bonds between these cell pairs broke in a collapse; shows dust and sound.
     */
    protected void onBondsBroken(ServerLevel level, IntList from, IntList to) {
        Vector3d a = new Vector3d();
        Vector3d b = new Vector3d();
        int shown = 0;
        for (int i = 0; i < from.size() && shown < 8; i += Math.max(1, from.size() / 8)) {
            int cell = from.getInt(i);
            if (!grid.exists(cell)) continue;
            cellToWorld(cell, a);
            cellToWorld(to.getInt(i), b);
            a.add(b).mul(0.5);
            BlockState state = grid.state(cell);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    a.x, a.y, a.z, 14, 0.4, 0.4, 0.4, 0.1);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, a.x, a.y, a.z, 2, 0.3, 0.3, 0.3, 0.01);
            if (shown < 3) {
                level.playSound(null, a.x, a.y, a.z, state.getSoundType().getBreakSound(),
                        SoundSource.BLOCKS, 1.6F, 0.5F + random.nextFloat() * 0.2F);
            }
            shown++;
        }
    }

    /**
     * Accumulated wear of a cell, from 0 (sound) towards 1 (broken).
     */
    public float wearOf(int cell) {
        return wear.get(cell);
    }

    /**
     * Deals wear to a cell; true when it reaches 1 and should break.
     */
    public boolean wearDown(int cell, float amount) {
        if (amount <= 0F || !grid.isLive(cell)) return false;
        float now = wear.get(cell) + amount;
        if (now >= 1F) {
            wear.remove(cell);
            return true;
        }
        wear.put(cell, now);
        return false;
    }

    /**
     * Re-checks structural support on the next tick.
     */
    public void checkStructureSoon() {
        structureDirty = true;
    }

    /**
     * Whether this body is a crumbled fragment.
     */
    public boolean isDebris() {
        return debris;
    }

    /**
     * Marks the body as debris, which despawns after resting for
     * {@link #debrisLifetimeTicks}.
     */
    public void setDebris(boolean debris) {
        this.debris = debris;
    }

    /**
     * Whether explosions affect this body at all.
     */
    protected boolean explosionsAffect() {
        return true;
    }

    protected float blastWear(int cell, double distance, float radius) {
        double exposure = Math.max(0, 1D - distance / (radius * 2D));
        double damage = ((exposure * exposure + exposure) / 2D * 7D * radius * 2D + 1D);
        double needed = 4D + grid.state(cell).getBlock().getExplosionResistance() * 3D;
        return (float) Math.min(1D, damage / needed * 0.5D);
    }

    protected boolean blastBreaks(int cell, double distance, float radius) {
        double exposure = Math.max(0, 1D - distance / (radius * 2D));
        double damage = ((exposure * exposure + exposure) / 2D * 7D * radius * 2D + 1D);
        double needed = 4D + grid.state(cell).getBlock().getExplosionResistance() * 3D;
        return damage >= needed
                && random.nextFloat() < Math.min(1D, 0.3D + (damage - needed) / needed);
    }

    /**
     * Whether an axe may strip a cell; default yes.
     */
    protected boolean canStrip(int cell) {
        return true;
    }

    /**
     * The sound of a cell striking something: the place sound when heavy, the
     * hit sound otherwise.
     */
    protected SoundEvent impactSound(boolean heavy, BlockState state) {
        SoundType sound = state.getSoundType();
        return heavy ? sound.getPlaceSound() : sound.getHitSound();
    }

    // Scales volume and pitch together: bigger body, deeper thump.
    protected float impactSize() {
        return Mth.clamp(mass() / 700F, 0.4F, 1.6F);
    }

    protected void impactDust(ServerLevel level, Impact impact,
                              double x, double y, double z) {
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, grid.state(impact.cell)),
                x, y, z, Mth.clamp((int) (impact.strength * 1.2F), 4, 14),
                0.25, 0.1, 0.25, 0.08);
    }

    protected void onImpacts(ServerLevel level, List<Impact> impacts) {
    }

    protected void onPose(ServerLevel level) {
    }

    /**
     * Called every tick while the body is awake.
     */
    protected void onAwake(ServerLevel level) {
    }

    /**
     * Called each tick after the structure settled, before fluids and fire.
     */
    protected void onSettle(ServerLevel level, boolean awake) {
    }

    /**
     * Called at the end of each server tick.
     */
    protected void onEndTick(ServerLevel level) {
    }

    /**
     * Handles a detached component without solid cells. Return whether its cells
     * can be removed from this body. Default spawns a piece.
     */
    protected boolean looseComponent(ServerLevel level, IntList ids) {
        spawnPiece(level, ids);
        return true;
    }

    /**
     * No solid blocks remain. Default bursts the rest into drops and discards.
     */
    protected void noSolidsLeft(ServerLevel level) {
        burst(level, grid.liveIds(), true);
        discard();
    }

    /**
     * After a set of cells is removed and separated.
     */
    protected void onCellsRemoved(ServerLevel level, IntList ids) {
    }

    /**
     * A fresh piece from a split, before it is added to the level.
     */
    protected void onPieceSpawned(BlockGroupEntity piece) {
    }

    /**
     * After the entity joins a level; no-op by default.
     */
    protected void onJoinedLevel() {
    }

    protected void onLeftLevel() {
    }

    /**
     * Strength of the group's smoke particles; 0 suppresses them.
     */
    public double smokeAmount() {
        return 1D;
    }

    /**
     * Whether rendering culls soft cells hidden inside the body.
     */
    public boolean cullsInnerSoft() {
        return false;
    }

    public BlockGrid grid() {
        return grid;
    }

    public CellBlockEntities blockEntities() {
        return blockEntities;
    }

    /**
     * The body's filed snap onto the world grid, or null while it isn't square.
     */
    public WorldBridge.Snap snap() {
        return bridge.snap;
    }

    public LongSet fires() {
        return fires.keySet();
    }

    /**
     * Whether anything on the body burns right now.
     */
    public boolean onFire() {
        return !fires.isEmpty();
    }

    public PhysicsBody body() {
        return body;
    }

    /**
     * Rebuilds the body if it was lost. Returns null when it can't be
     * restored yet.
     */
    public PhysicsBody ensureBody(ServerLevel level) {
        if (body != null && !body.isDestroyed()) return body;
        if (isRemoved() || grid.liveSolidCount() == 0) return null;
        PhysicsSpace space = LevelPhysics.get(level);
        if (space == null) return null;
        createBody(space);
        hasLast = false;   // don't treat the reset velocity as an impact
        return body;
    }

    public GroupJoints joints() {
        return joints;
    }

    /**
     * Adds a joint to another body, or to the world when {@code other} is null.
     */
    public void link(BlockGroupEntity other, JointSettings settings) {
        joints.add(other == null ? null : other.getUUID(), settings);
    }

    /**
     * Removes every joint; returns how many went.
     */
    public int unlinkAll() {
        return joints.clear(body);
    }

    public GroupVehicle vehicle() {
        return vehicle;
    }

    /**
     * Sets or clears the vehicle; clearing also kicks any rider off.
     */
    public void setVehicle(GroupVehicle vehicle) {
        if (this.vehicle != null && this.vehicle.vehicle() != null) this.vehicle.vehicle().destroy();
        this.vehicle = vehicle;
        if (vehicle == null) ejectPassengers();
    }

    public float mass() {
        if (body != null && !body.isDestroyed()) return body.mass();
        float mass = 0F;
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            mass += cellDensity(cell) * (float) BlockBodies.shapeOf(grid.state(cell)).volume();
        }
        return mass;
    }

    public int holderId() {
        return entityData.get(DATA_HOLDER);
    }

    public void setHolder(Player player) {
        entityData.set(DATA_HOLDER, player == null ? -1 : player.getId());
        if (player != null) rememberThrower(player);
    }

    public void rememberThrower(Player player) {
        thrower = player.getUUID();
        throwerTicks = 200;  // ~10s is enough to credit a kill
    }

    /**
     * The body's current rotation.
     */
    public Quaternionf currentRotation() {
        return rotation;
    }

    /**
     * The body's current origin.
     */
    public Vector3d currentOrigin() {
        return origin;
    }

    /**
     * The body's centre of mass in world space, or the bounds' centre when there
     * is no body.
     */
    public Vec3 centerVec() {
        if (body != null && !body.isDestroyed()) {
            Vector3f com = rotation.transform(new Vector3f(body.localCenterOfMass()));
            return new Vec3(origin.x + com.x, origin.y + com.y, origin.z + com.z);
        }
        return cachedBounds.getCenter();
    }

    /**
     * A live solid cell, as an id.
     */
    private int firstSolid() {
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            if (grid.kind(cell).collides()) return cell;
        }
        return -1;
    }

    /**
     * The grid directions nearest to the world directions at this rotation,
     * indexed by the world direction's ordinal: local up, then local east with
     * the up axis removed, then south from their cross product, and the opposites.
     */
    public static Direction[] gridFrame(Quaternionf rotation) {
        Quaternionf inverse = new Quaternionf(rotation).conjugate();
        Vector3f up = inverse.transform(new Vector3f(0F, 1F, 0F));
        Direction localUp = Direction.getApproximateNearest(up.x, up.y, up.z);
        Vector3f east = inverse.transform(new Vector3f(1F, 0F, 0F));
        switch (localUp.getAxis()) {
            case X -> east.x = 0F;
            case Y -> east.y = 0F;
            default -> east.z = 0F;
        }
        Direction localEast = Direction.getApproximateNearest(east.x, east.y, east.z);
        Vector3f south = new Vector3f(localEast.getStepX(), localEast.getStepY(), localEast.getStepZ())
                .cross(localUp.getStepX(), localUp.getStepY(), localUp.getStepZ());
        Direction localSouth = Direction.getApproximateNearest(south.x, south.y, south.z);
        Direction[] frame = new Direction[6];
        frame[Direction.UP.ordinal()] = localUp;
        frame[Direction.DOWN.ordinal()] = localUp.getOpposite();
        frame[Direction.EAST.ordinal()] = localEast;
        frame[Direction.WEST.ordinal()] = localEast.getOpposite();
        frame[Direction.SOUTH.ordinal()] = localSouth;
        frame[Direction.NORTH.ordinal()] = localSouth.getOpposite();
        return frame;
    }

    /**
     * A packed grid position -> world centre; out is overwritten, returned.
     */
    public Vector3d spotToWorld(long spot, Vector3d out) {
        return localToWorld(BlockPos.getX(spot) + 0.5, BlockPos.getY(spot) + 0.5,
                BlockPos.getZ(spot) + 0.5, out);
    }

    /**
     * The cell one grid step away, as an id; -1 when empty.
     */
    public int beside(long spot, Direction direction) {
        return grid.liveAt(BlockPos.getX(spot) + direction.getStepX(),
                BlockPos.getY(spot) + direction.getStepY(),
                BlockPos.getZ(spot) + direction.getStepZ());
    }

    /**
     * Local -> world with the body's current pose; out is overwritten, returned.
     */
    public Vector3d localToWorld(double x, double y, double z, Vector3d out) {
        Vector3f v = rotation.transform(new Vector3f((float) x, (float) y, (float) z));
        return out.set(origin.x + v.x, origin.y + v.y, origin.z + v.z);
    }

    /**
     * A local direction rotated to world at the current pose.
     */
    public Vector3f worldDirection(float x, float y, float z) {
        return rotation.transform(new Vector3f(x, y, z));
    }

    /**
     * World -> local with the current pose; out is overwritten, returned.
     */
    public Vector3d worldToLocal(double x, double y, double z, Vector3d out) {
        Vector3f local = rotation.transformInverse(
                new Vector3f((float) (x - origin.x), (float) (y - origin.y), (float) (z - origin.z)));
        return out.set(local.x, local.y, local.z);
    }

    /**
     * A cell's world center; out is overwritten, returned.
     */
    public Vector3d cellToWorld(int cell, Vector3d out) {
        return localToWorld(grid.cx(cell), grid.cy(cell), grid.cz(cell), out);
    }

    /**
     * The live cell a world point falls in, as an id; -1 when none.
     */
    public int cellAt(double x, double y, double z) {
        Vector3f local = rotation.transformInverse(
                new Vector3f((float) (x - origin.x), (float) (y - origin.y), (float) (z - origin.z)));
        return grid.liveAt(Mth.floor(local.x), Mth.floor(local.y), Mth.floor(local.z));
    }

    /**
     * The interpolated pose for this frame. Rendering and outlines both read
     * through this.
     */
    public void renderPose(float partialTick, Vector3d originOut, Quaternionf rotationOut) {
        if (level().isClientSide() && !snapshots.isEmpty()) {
            // Pose as it stood at client-tick (tickCount - 1 + partialTick) on the
            // server's own clock, held back by the interpolation delay.
            samplePose(tickCount - 1 + partialTick + clockOffset, originOut, rotationOut);
            return;
        }
        prevOrigin.lerp(origin, partialTick, originOut);
        prevRotation.slerp(rotation, partialTick, rotationOut);
    }

    /**
     * Keeps derived data — world bounds, entity position and colliders —
     * consistent with {@link #grid} and the body's current origin/rotation.
     */
    private void updateDerived() {
        int[] b = grid.bounds();
        Matrix3f m = new Matrix3f().set(rotation);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        Vector3f corner = new Vector3f();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? b[0] : b[3], (i & 2) == 0 ? b[1] : b[4], (i & 4) == 0 ? b[2] : b[5]);
            m.transform(corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        cachedBounds = new AABB(origin.x + minX, origin.y + minY, origin.z + minZ,
                origin.x + maxX, origin.y + maxY, origin.z + maxZ);
        Vector3f centre = m.transform(new Vector3f((b[0] + b[3]) * 0.5F, (b[1] + b[4]) * 0.5F, (b[2] + b[5]) * 0.5F));
        setPos(origin.x + centre.x, origin.y + centre.y, origin.z + centre.z);
        updateColliders();
    }

    /**
     * The body's solid cells as collision boxes, rebuilt when the grid changes
     * and marked stale when the pose changes.
     */
    private void updateColliders() {
        boolean cellsChanged = collidersVersion != grid.version();
        if (!cellsChanged && rotation.equals(colliderRotation) && origin.equals(colliderOrigin)) return;
        colliderRotation.set(rotation);
        colliderOrigin.set(origin);
        if (cellsChanged) {
            collidersVersion = grid.version();
            colliders.clear();
            for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
                CellKind kind = grid.kind(cell);
                if (kind.collides() || (softSolid && kind == CellKind.SOFT)) {
                    for (float[] box : BlockBodies.shapeOf(grid.state(cell)).boxes()) {
                        colliders.add(new Collider(cell,
                                grid.cx(cell) + box[0], grid.cy(cell) + box[1], grid.cz(cell) + box[2],
                                box[3], box[4], box[5],
                                new double[3], new AABB[1], new int[] { -1 }));
                    }
                }
            }
            // Bucket by home brick so neighbour queries skip the whole list.
            colliderBricks.clear();
            if (colliders.size() >= INDEX_FROM) {
                for (int i = 0; i < colliders.size(); i++) {
                    Collider c = colliders.get(i);
                    long key = BlockPos.asLong(Mth.floor(c.lx) >> 3, Mth.floor(c.ly) >> 3, Mth.floor(c.lz) >> 3);
                    colliderBricks.computeIfAbsent(key, k -> new IntArrayList()).add(i);
                }
            }
        }
        frame.set(rotation);
        coverDirty = true;
        poseStamp++;
    }

    /**
     * The collider's world centre and coarse bounds, refreshed lazily.
     */
    private Collider fresh(Collider c) {
        if (c.stamp[0] == poseStamp) return c;
        c.stamp[0] = poseStamp;
        frame.toWorld(origin.x, origin.y, origin.z, c.lx, c.ly, c.lz, c.at);
        double ex = frame.halfExtent(0, c.hx, c.hy, c.hz);
        double ey = frame.halfExtent(1, c.hx, c.hy, c.hz);
        double ez = frame.halfExtent(2, c.hx, c.hy, c.hz);
        c.coarse[0] = new AABB(c.x() - ex, c.y() - ey, c.z() - ez,
                c.x() + ex, c.y() + ey, c.z() + ez);
        return c;
    }

    /**
     * Every refreshed collider, for callers scanning the whole body.
     */
    private List<Collider> allColliders() {
        for (Collider c : colliders) fresh(c);
        return colliders;
    }

    /**
     * The colliders a query around this box can see: members of every brick its
     * local bounds overlap, or the full list when that is just as cheap.
     */
    private List<Collider> near(AABB area) {
        if (colliderBricks.isEmpty()) return allColliders();
        // The world box corners, carried into local space.
        Vector3f corner = new Vector3f();
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            corner.set((float) (((i & 1) == 0 ? area.minX : area.maxX) - origin.x),
                    (float) (((i & 2) == 0 ? area.minY : area.maxY) - origin.y),
                    (float) (((i & 4) == 0 ? area.minZ : area.maxZ) - origin.z));
            rotation.transformInverse(corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        int bx0 = Mth.floor(minX - 1.5F) >> 3, by0 = Mth.floor(minY - 1.5F) >> 3,
                bz0 = Mth.floor(minZ - 1.5F) >> 3;
        int bx1 = Mth.floor(maxX + 1.5F) >> 3, by1 = Mth.floor(maxY + 1.5F) >> 3,
                bz1 = Mth.floor(maxZ + 1.5F) >> 3;
        if ((long) (bx1 - bx0 + 1) * (by1 - by0 + 1) * (bz1 - bz0 + 1) > colliderBricks.size()) {
            return allColliders();
        }
        List<Collider> out = new ArrayList<>();
        for (int bx = bx0; bx <= bx1; bx++)
            for (int by = by0; by <= by1; by++)
                for (int bz = bz0; bz <= bz1; bz++) {
                    IntArrayList ids = colliderBricks.get(BlockPos.asLong(bx, by, bz));
                    if (ids == null) continue;
                    for (int k = 0; k < ids.size(); k++) {
                        out.add(fresh(colliders.get(ids.getInt(k))));
                    }
                }
        return out;
    }

    @Override
    protected AABB makeBoundingBox(Vec3 position) {
        // The entity's box is the body's world bounds.
        return cachedBounds != null ? cachedBounds : super.makeBoundingBox(position);
    }

    private BodyShape bodyShape() {
        BodyShape shape = new BodyShape();
        // Full cubes merge into larger boxes; other shapes are added box by box.
        for (BlockGrid.Box box : grid.mergedBoxes(this::cube, this::cellDensity)) {
            if (box.density() <= 0F) continue;
            shape.add(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(),
                    box.density(), box.kind().collides());
        }
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            if (!grid.kind(cell).hasMass() || cube(cell)) continue;   // cubes merged above
            float density = cellDensity(cell);
            if (density <= 0F) continue;
            for (float[] b : BlockBodies.shapeOf(grid.state(cell)).boxes()) {
                double cx = grid.cx(cell) + b[0], cy = grid.cy(cell) + b[1], cz = grid.cz(cell) + b[2];
                shape.add(cx - b[3], cy - b[4], cz - b[5], cx + b[3], cy + b[4], cz + b[5], density,
                        grid.kind(cell).collides());
            }
        }
        // Vehicle ballast is part of the physics shape only.
        if (vehicle != null) vehicle.addBallast(shape);
        return shape;
    }

    /** Whether a cell is a full unit cube, already merged in {@link #bodyShape}. */
    private boolean cube(int cell) {
        List<float[]> boxes = BlockBodies.shapeOf(grid.state(cell)).boxes();
        if (boxes.size() != 1) return false;
        float[] b = boxes.get(0);
        return Math.abs(b[0]) < 1e-4F && Math.abs(b[1]) < 1e-4F && Math.abs(b[2]) < 1e-4F
                && b[3] > 0.4999F && b[4] > 0.4999F && b[5] > 0.4999F;
    }

    @Override
    public Level solidLevel() {
        return level();
    }

    @Override
    public boolean isSolidRemoved() {
        return isRemoved();
    }

    @Override
    public AABB solidBounds() {
        return cachedBounds;
    }

    @Override
    public boolean isSolid() {
        return solid;
    }

    @Override
    public boolean ignores(Entity entity) {
        return entity.getId() == holderId() || entity.getVehicle() == this;
    }

    @Override
    public float resistanceAt(double x, double y, double z) {
        for (Collider c : near(new AABB(x, y, z, x, y, z))) {
            if (frame.contains(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, x, y, z)) {
                return grid.state(c.cellId).getBlock().getExplosionResistance();
            }
        }
        return -1F;
    }

    @Override
    public double sweep(AABB box, Direction.Axis axis, double move) {
        sweepNx = 0;
        sweepNy = 1;
        sweepNz = 0;
        if (!solid || move == 0) return move;
        double dx = axis == Direction.Axis.X ? Math.signum(move) : 0;
        double dy = axis == Direction.Axis.Y ? Math.signum(move) : 0;
        double dz = axis == Direction.Axis.Z ? Math.signum(move) : 0;
        AABB path = box.expandTowards(dx * Math.abs(move), dy * Math.abs(move), dz * Math.abs(move))
                .inflate(EPS);
        if (!cachedBounds.intersects(path)) return move;   // body entirely off the path
        double distance = Math.abs(move);
        boolean hit = false;
        for (Collider c : near(path)) {
            if (!c.coarse[0].intersects(path)) continue;   // collider off the path
            double t = frame.contact(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, box, dx, dy, dz);
            // On equal distance, keep the most upward-facing surface.
            if (t != NONE && t <= distance + 1e-12
                    && (!hit || t < distance - 1e-12 || frame.ny > sweepNy)) {
                distance = Math.min(distance, t);
                hit = true;
                sweepNx = frame.nx;
                sweepNy = frame.ny;
                sweepNz = frame.nz;
            }
        }
        return Math.copySign(distance, move);
    }

    @Override
    public double sweepNormalX() {
        return sweepNx;
    }

    @Override
    public double sweepNormalY() {
        return sweepNy;
    }

    @Override
    public double sweepNormalZ() {
        return sweepNz;
    }

    @Override
    public boolean deepens(AABB from, AABB to) {
        if (!solid || !cachedBounds.intersects(to)) return false;
        for (Collider c : near(to)) {
            if (!c.coarse[0].intersects(to)) continue;
            double after = frame.depth(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, to);
            if (after <= EPS) continue;
            // Only when the move deepens the overlap itself, so an entity
            // already inside can still move out.
            if (after > Math.max(frame.depth(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, from), 0) + 1.0E-6) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean touches(AABB area) {
        return solid && overlaps(area);
    }

    @Override
    public boolean overlaps(AABB area) {
        if (!cachedBounds.intersects(area)) return false;
        for (Collider c : near(area)) {
            if (!c.coarse[0].intersects(area)) continue;   // collider off the area
            if (frame.depth(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, area) > 0) return true;
        }
        return false;
    }

    @Override
    public double clip(Vec3 from, Vec3 to, Vector3d hitNormal) {
        if (!cachedBounds.contains(from) && cachedBounds.clip(from, to).isEmpty()) return Double.NaN;
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double best = Double.NaN;
        for (Collider c : near(new AABB(from, to))) {
            if (!c.coarse[0].contains(from) && c.coarse[0].clip(from, to).isEmpty()) continue;
            double t = frame.rayHit(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz,
                    from.x, from.y, from.z, dx, dy, dz);
            if (t != NONE && (Double.isNaN(best) || t < best)) {
                best = t;
                hitNormal.set(frame.nx, frame.ny, frame.nz);
            }
        }
        return best;
    }

    @Override
    public double coverTop(int x, int z) {
        if (columnTopsStamp != poseStamp) {
            columnTops.clear();
            columnTopsStamp = poseStamp;
        }
        long key = ChunkPos.pack(x, z);
        if (columnTops.containsKey(key)) return columnTops.get(key);
        double top = Double.NaN;
        if (cachedBounds != null && x + 1 > cachedBounds.minX && x < cachedBounds.maxX
                && z + 1 > cachedBounds.minZ && z < cachedBounds.maxZ) {
            double[] span = new double[2];
            for (Collider c : near(new AABB(x, cachedBounds.minY, z, x + 1, cachedBounds.maxY, z + 1))) {
                for (int i = 0; i < COVER_SAMPLES.length; i += 2) {
                    if (frame.columnSpan(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz,
                            x + COVER_SAMPLES[i], z + COVER_SAMPLES[i + 1], span)
                            && (Double.isNaN(top) || span[1] > top)) {
                        top = span[1];
                    }
                }
            }
        }
        columnTops.put(key, top);
        return top;
    }

    @Override
    public LongSet shadeCells() {
        cover();
        return shadeCells;
    }

    @Override
    public Long2DoubleOpenHashMap shadeTops() {
        cover();
        return shadeTops;
    }

    // Five probes per column, centre first.
    private static final double[] COVER_SAMPLES = {
            0.5, 0.5, 0.15, 0.15, 0.85, 0.15, 0.15, 0.85, 0.85, 0.85
    };

    @Override
    public Long2DoubleOpenHashMap cover() {
        if (!coverDirty) return cover;
        coverDirty = false;
        cover.clear();
        cover.defaultReturnValue(Double.NaN);
        shadeTops.clear();
        shadeTops.defaultReturnValue(Double.NaN);
        shadeCells.clear();
        double[] span = new double[2];
        for (Collider c : allColliders()) {
            AABB box = c.coarse[0];
            // Big enough in every axis to cast shade.
            if (c.hx >= 0.4F && c.hy >= 0.4F && c.hz >= 0.4F) {
                shadeCells.add(BlockPos.asLong(Mth.floor(c.x()), Mth.floor(c.y()), Mth.floor(c.z())));
            }
            for (int cx = Mth.floor(box.minX); cx <= Mth.floor(box.maxX); cx++) {
                for (int cz = Mth.floor(box.minZ); cz <= Mth.floor(box.maxZ); cz++) {
                    if (frame.columnSpan(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, cx + 0.5, cz + 0.5, span)) {
                        long centre = ChunkPos.pack(cx, cz);
                        double was = shadeTops.get(centre);
                        if (Double.isNaN(was) || span[1] > was) shadeTops.put(centre, span[1]);
                    }
                    long key = ChunkPos.pack(cx, cz);
                    double top = cover.get(key);
                    for (int i = 0; i < COVER_SAMPLES.length; i += 2) {
                        if (frame.columnSpan(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz,
                                cx + COVER_SAMPLES[i], cz + COVER_SAMPLES[i + 1], span)
                                && (Double.isNaN(top) || span[1] > top)) {
                            top = span[1];
                        }
                    }
                    if (!Double.isNaN(top)) cover.put(key, top);
                }
            }
        }
        return cover;
    }

    @Override
    public double topAt(double x, double z) {
        double top = Double.NaN;
        double[] span = new double[2];
        for (Collider c : near(new AABB(x, cachedBounds.minY, z, x, cachedBounds.maxY, z))) {
            AABB box = c.coarse[0];
            if (x < box.minX || x > box.maxX || z < box.minZ || z > box.maxZ) continue;
            if (frame.columnSpan(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, x, z, span)
                    && (Double.isNaN(top) || span[1] > top)) {
                top = span[1];
            }
        }
        return top;
    }

    @Override
    public boolean castsShade() {
        // Only bodies that have stayed still for a while and aren't held.
        return stillTicks >= 20 && holderId() < 0;
    }

    /**
     * Height of this box above the highest body top at most {@code 0.6} above
     * its bottom, sampled across the footprint; NaN when there is none.
     */
    public double surfaceGap(AABB box) {
        double top = -Double.MAX_VALUE;
        double[] span = new double[2];
        int n = 32;
        for (Collider c : near(box.expandTowards(0, -LIFT_LIMIT, 0))) {
            if (!c.coarse[0].intersects(box.expandTowards(0, -LIFT_LIMIT, 0))) continue;
            for (int i = 0; i <= n; i++) {
                for (int k = 0; k <= n; k++) {
                    double x = box.minX + box.getXsize() * i / n;
                    double z = box.minZ + box.getZsize() * k / n;
                    if (frame.columnSpan(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, x, z, span)
                            && span[1] <= box.minY + LIFT_LIMIT) {
                        top = Math.max(top, span[1]);
                    }
                }
            }
        }
        return top == -Double.MAX_VALUE ? Double.NaN : box.minY - top;
    }

    // World centres of every collider, with the cell id as the fourth value.
    public List<double[]> solidCentres() {
        List<double[]> out = new ArrayList<>();
        for (Collider c : allColliders()) {
            out.add(new double[] { c.x(), c.y(), c.z(), c.cellId });
        }
        return out;
    }

    /**
     * Whether a box stands on this body: a short downward sweep from just above
     * its feet hits the body.
     */
    private boolean standsOn(AABB box) {
        return sweep(box.move(0, 0.15, 0), Direction.Axis.Y, -0.3) > -0.3;
    }

    @Override
    public void setLevelCallback(EntityInLevelCallback callback) {
        super.setLevelCallback(callback == EntityInLevelCallback.NULL ? callback
                : new EntityInLevelCallback() {
            @Override
            public void onMove() {
                callback.onMove();
            }

            @Override
            public void onRemove(RemovalReason reason) {
                callback.onRemove(reason);
                leftLevel();
            }
        });
        if (callback != EntityInLevelCallback.NULL) joinedLevel();
    }

    private void joinedLevel() {
        ZarithSolids.add(this);
        blockEntities.join();
        onJoinedLevel();
    }

    private void leftLevel() {
        ZarithSolids.remove(this);
        WorldBridge.release(this, true);
        blockEntities.leave();
        onLeftLevel();
        if (!level().isClientSide() && body != null) {
            body.destroy();
            body = null;
        }
    }

    /**
     * The physics space dropped this body; keep its velocities for a rebuild.
     */
    public void detachBody(PhysicsBody removed) {
        if (body == removed) {
            body.linearVelocity(pendingLinear);
            body.angularVelocity(pendingAngular);
            body = null;
        }
    }

    /**
     * A server pose arrived; buffer it for interpolation. A gap in the stream
     * holds the last pose rather than sliding through it; the clock chases the
     * estimate.
     */
    public void clientApplyPose(long time, double x, double y, double z, Quaternionf rot,
                                boolean solidNow) {
        this.solid = solidNow;   // flip immediately (no trail smoothing)
        Snapshot latest = snapshots.isEmpty() ? null : snapshots.get(snapshots.size() - 1);
        if (latest != null && time <= latest.time) return;   // reordered or duplicated
        if (latest == null) {
            // First sighting: blend from the current pose.
            snapshots.add(new Snapshot(time - 1, new Vector3d(origin), new Quaternionf(rotation)));
        } else if (time - latest.time > 3.0) {
            // A gap: hold the last pose until the stream resumes.
            snapshots.add(new Snapshot(time - 1, latest.origin, latest.rotation));
        }
        snapshots.add(new Snapshot(time, new Vector3d(x, y, z), new Quaternionf(rot)));
        while (snapshots.size() > MAX_SNAPSHOTS) snapshots.remove(0);
        double target = (double) time - tickCount - INTERPOLATION_DELAY;
        if (!clockSet || Math.abs(target - clockOffset) > 3.0) {
            clockOffset = target;   // snap on first contact or after a gap
            clockSet = true;
        } else {
            clockOffset += (target - clockOffset) * 0.05;   // glide in slowly
        }
    }

    /**
     * Blends buffered poses at one server-time sample; holds the nearest
     * snapshot when the time falls outside the buffer.
     */
    private void samplePose(double time, Vector3d originOut, Quaternionf rotationOut) {
        Snapshot earlier = null;
        for (Snapshot snapshot : snapshots) {
            if (snapshot.time > time) {
                if (earlier != null) {
                    float f = (float) ((time - earlier.time) / (snapshot.time - earlier.time));
                    earlier.origin.lerp(snapshot.origin, f, originOut);
                    earlier.rotation.slerp(snapshot.rotation, f, rotationOut);
                    return;
                }
                break;
            }
            earlier = snapshot;
        }
        Snapshot hold = earlier != null ? earlier : snapshots.get(0);
        originOut.set(hold.origin);
        rotationOut.set(hold.rotation);
    }

    /**
     * Removes cells the server just broke, by id (authoritative).
     */
    public void clientRemoveCells(int[] ids) {
        for (int id : ids) {
            predictedBreaks.remove(id);
            grid.remove(id);
        }
        updateDerived();
    }

    /**
     * Client side of the wheel and dashboard sync.
     */
    public void clientSetWheels(float[] data, float speed, float rpm, int gear) {
        if (vehicle != null) vehicle.clientWheels(data, speed, rpm, gear);
    }

    /**
     * A rider's drive input; only the first passenger may drive.
     */
    public void vehicleInput(ServerPlayer player, float accelerate, float right,
                             boolean handBrake, float lift, int shifts) {
        if (vehicle != null && getFirstPassenger() == player) {
            vehicle.input(player, accelerate, right, handBrake, lift, shifts);
        }
    }

    /**
     * Replaces the whole fire set; used by client sync.
     */
    public void clientSetFires(long[] spots) {
        fires.clear();
        for (long spot : spots) fires.put(spot, 0);
    }

    /**
     * The server tells us a cell changed its block state.
     */
    public void clientSetState(int id, BlockState state) {
        grid.setState(id, state);
        collidersVersion = -1;
        updateDerived();
    }

    /**
     * Predicts a mine locally: drop the cell at click time so there's no lag.
     */
    public void clientPredictBreak(int id) {
        if (grid.remove(id)) {
            predictedBreaks.put(id, tickCount + 30);
            updateDerived();
        }
    }

    // Restores predictions whose removal packet never arrived.
    private void clientExpirePredictions() {
        if (predictedBreaks.isEmpty()) return;
        boolean changed = false;
        ObjectIterator<Int2IntMap.Entry> entries = predictedBreaks.int2IntEntrySet().iterator();
        while (entries.hasNext()) {
            Int2IntMap.Entry entry = entries.next();
            if (tickCount >= entry.getIntValue()) {
                grid.restore(entry.getIntKey());
                entries.remove();
                changed = true;
            }
        }
        if (changed) updateDerived();
    }

    /**
     * Client tick. Returns the carry delta for the local rider, or null.
     */
    @Override
    public Vec3 clientAdvance(Player player) {
        boolean riding = player != null && touchable(player) && !findRiders(List.of(player)).isEmpty();
        if (riding) RiderAnchors.anchorLocal(this);
        else if (player != null) RiderAnchors.releaseLocal(this, player, true);
        prevOrigin.set(origin);
        prevRotation.set(rotation);
        if (!snapshots.isEmpty()) {
            double time = tickCount + 1 + clockOffset; // the next client tick, sampled now
            samplePose(time, origin, rotation);
            while (snapshots.size() > 2 && snapshots.get(1).time < time - INTERPOLATION_DELAY) {
                snapshots.remove(0);
            }
        }
        if (origin.distanceSquared(prevOrigin) < STILL_DISTANCE_SQ
                && Math.abs(rotation.dot(prevRotation)) > STILL_DOT) {
            origin.set(prevOrigin);
            rotation.set(prevRotation);
            stillTicks++;
            return null; // skip collision this tick
        }
        stillTicks = 0;
        updateDerived();
        if (!riding) return null;
        Vector3d move = new Vector3d();
        return displacement(player.getX(), player.getY(), player.getZ(), move)
                ? new Vec3(move.x, move.y, move.z) : null;
    }

    // Entities the server carries and pushes clear: not players (their own
    // clients handle that), other solids, passengers, noclip entities or
    // spectators.
    private static boolean serverRider(Entity entity) {
        return !(entity instanceof Player) && !(entity instanceof ZarithSolid)
                && !entity.isPassenger() && !entity.noPhysics && !entity.isSpectator();
    }

    // Whether this entity should collide with the group at all: loose, not
    // flying, and close enough to reach it.
    private boolean touchable(Entity entity) {
        return !entity.isSpectator() && !entity.isPassenger() && !entity.noPhysics
                && !ignores(entity)
                && !(entity instanceof Player player && player.getAbilities().flying)
                && entity.getBoundingBox().intersects(cachedBounds.inflate(1.0));
    }

    // Which of the candidates stand on the body this tick.
    private List<Entity> findRiders(List<? extends Entity> candidates) {
        if (!solid || candidates.isEmpty()) return List.of();
        List<Entity> riders = new ArrayList<>();
        for (Entity entity : candidates) {
            if (!ignores(entity) && standsOn(entity.getBoundingBox())) {
                riders.add(entity);
            }
        }
        return riders;
    }

    // Moves riders along with the body, clipped against world blocks. Returns
    // the move each rider actually made.
    private Map<Entity, Vec3> carryRiders(List<Entity> riders) {
        Map<Entity, Vec3> carried = new HashMap<>();
        Vector3d move = new Vector3d();
        for (Entity entity : riders) {
            if (!displacement(entity.getX(), entity.getY(), entity.getZ(), move)) continue;
            Vec3 carry = SolidCollision.againstBlocks(entity, new Vec3(move.x, move.y, move.z));
            entity.setPos(entity.getX() + carry.x, entity.getY() + carry.y, entity.getZ() + carry.z);
            entity.resetFallDistance();
            carried.put(entity, carry);
        }
        return carried;
    }

    /**
     * How far a point riding the body moved since the previous pose. False
     * when the body didn't move or the step is longer than a block.
     */
    private boolean displacement(double x, double y, double z, Vector3d out) {
        if (origin.equals(prevOrigin) && rotation.equals(prevRotation)) return false;
        Vector3d local = new Vector3d(x - prevOrigin.x, y - prevOrigin.y, z - prevOrigin.z);
        new Quaternionf(prevRotation).conjugate().transform(local);
        rotation.transform(local);
        out.set(origin.x + local.x - x, origin.y + local.y - y, origin.z + local.z - z);
        return out.lengthSquared() <= 1D;
    }

    // The body's frame as of the previous pose, cached until the pose moves again.
    private SolidFrame previousFrame() {
        if (!beforeRotation.equals(prevRotation)) {
            beforeRotation.set(prevRotation);
            before.set(prevRotation);
        }
        return before;
    }

    @Override
    public void pushOut(Entity entity, Vec3 carried) {
        if (!solid || !touchable(entity)) return;
        if (origin.equals(prevOrigin) && rotation.equals(prevRotation)) return;
        AABB box = entity.getBoundingBox();
        AABB was = box.move(carried.scale(-1D)); // where the entity stood before the carry
        AABB reach = box.inflate(PUSH_LIMIT);
        SolidFrame then = previousFrame();
        List<Collider> solidOnes = new ArrayList<>();   // colliders that didn't already overlap it
        List<Collider> hit = new ArrayList<>();   // those the entity now overlaps
        double[] c0 = new double[3];
        for (Collider c : near(reach)) {
            if (!c.coarse[0].intersects(reach)) continue;
            // Colliders the entity was already deep inside at the previous pose
            // don't push it.
            then.toWorld(prevOrigin.x, prevOrigin.y, prevOrigin.z, c.lx, c.ly, c.lz, c0);
            if (then.depth(c0[0], c0[1], c0[2], c.hx, c.hy, c.hz, was) > 0.05) continue;
            solidOnes.add(c);
            if (frame.depth(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, box) > EPS) hit.add(c);
        }
        if (hit.isEmpty()) return;   // nothing overlaps
        // Candidate ways out: up, the body's motion at the entity, each hit
        // collider's escape direction, then the four horizontals and down.
        List<double[]> ways = new ArrayList<>();
        ways.add(new double[] { 0, 1, 0 });
        Vector3d moved = new Vector3d();
        if (displacement(entity.getX(), (box.minY + box.maxY) * 0.5, entity.getZ(), moved)
                && moved.lengthSquared() > 1.0E-12) {
            moved.normalize();
            ways.add(new double[] { moved.x, moved.y, moved.z });
        }
        for (Collider c : hit) {
            frame.escape(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, box);
            ways.add(new double[] { frame.nx, frame.ny, frame.nz });
        }
        ways.add(new double[] { 1, 0, 0 });
        ways.add(new double[] { -1, 0, 0 });
        ways.add(new double[] { 0, 0, 1 });
        ways.add(new double[] { 0, 0, -1 });
        ways.add(new double[] { 0, -1, 0 });
        double best = Double.MAX_VALUE;
        double bestT = 0;
        double[] bestWay = null;
        for (double[] way : ways) {
            double t = clearAlong(box, solidOnes, way[0], way[1], way[2], PUSH_LIMIT);
            if (t == NONE) continue;
            // Short lifts upward count at half cost.
            double cost = way[1] > 0.7 && t <= LIFT_LIMIT ? t * 0.5 : t;
            if (cost >= best || !SolidCollision.clearOfBlocks(entity, box, box.move(way[0] * t, way[1] * t, way[2] * t))) continue;
            best = cost;
            bestT = t;
            bestWay = way;
        }
        if (bestWay == null) return; // boxed in: leave it
        entity.setPos(entity.getX() + bestWay[0] * bestT, entity.getY() + bestWay[1] * bestT,
                entity.getZ() + bestWay[2] * bestT);
        if (bestWay[1] > 0.7) { // lifted onto the body: it's standing now
            entity.resetFallDistance();
            Vec3 motion = entity.getDeltaMovement();
            if (motion.y < RESTING_FALL) {
                entity.setDeltaMovement(motion.x, RESTING_FALL, motion.z);
            }
        }
    }

    // Distance along a direction until the box clears every collider; 0 when
    // already clear, NONE when it can't within the limit.
    private double clearAlong(AABB box, List<Collider> solidOnes, double dx, double dy, double dz, double limit) {
        double t = 0;
        for (int pass = 0; pass < 8; pass++) {
            AABB moved = box.move(dx * t, dy * t, dz * t);
            double need = 0;
            for (Collider c : solidOnes) {
                if (frame.depth(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, moved) > EPS) {
                    need = Math.max(need, frame.exitAlong(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, moved, dx, dy, dz));
                }
            }
            if (need <= 0) return t;
            t += need + CONTACT_GAP;
            if (t > limit) return NONE;
        }
        return NONE;
    }

    // Server side: pushes entities the new pose moved into back out.
    private void pushOutEntities(ServerLevel level, Map<Entity, Vec3> carried) {
        if (!solid) return;
        for (Entity entity : NearbyEntities.near(level, cachedBounds.inflate(0.5), BlockGroupEntity::serverRider)) {
            pushOut(entity, carried.getOrDefault(entity, Vec3.ZERO));
        }
    }

    /**
     * Client tick: asks the server to push the body when the local player walks
     * into it. The server decides.
     */
    private void requestPush() {
        if (!solid || tickCount - lastPushRequest < 2) return;
        for (Player player : level().players()) {
            if (!player.isLocalPlayer() || player.isSpectator() || player.isPassenger() || ignores(player)
                    || player.getAbilities().flying
                    || !player.getBoundingBox().intersects(cachedBounds.inflate(1.0))) continue;
            float forward = player.zza, strafe = player.xxa;
            if (forward * forward + strafe * strafe < 0.01F) continue;   // not walking
            float yaw = player.getYRot() * (Mth.PI / 180F);
            float sin = Mth.sin(yaw), cos = Mth.cos(yaw);
            float dx = -sin * forward + cos * strafe;   // minecraft's own movement vector
            float dz = cos * forward + sin * strafe;
            float length = Mth.sqrt(dx * dx + dz * dz);
            dx /= length;
            dz /= length;
            AABB box = player.getBoundingBox();
            AABB ahead = new AABB(box.minX, box.minY + 0.3, box.minZ, box.maxX, box.maxY, box.maxZ)
                    .move(dx * 0.1, 0, dz * 0.1);
            if (!touches(ahead)) continue;   // not walking into the body
            lastPushRequest = tickCount;
            ZarithNetwork.sendPush(this, dx, dz);
        }
    }

    /**
     * Server: a player walking into the body pushes it. The impulse scales with
     * the body's mass.
     */
    public void push(ServerPlayer player, float dx, float dz) {
        if (body == null || !solid || player.isSpectator() || ignores(player)) return;
        float length = Mth.sqrt(dx * dx + dz * dz);
        if (length > 0.01F) {
            dx /= length;
            dz /= length; // the claim is only a direction
            long now = level().getGameTime();
            Long last = lastPushTick.get(player.getUUID());
            if (last != null && last >= now) return;   // one push per player per tick
            // The player has to actually touch the body in that direction.
            AABB near = player.getBoundingBox().move(dx * 0.3, 0, dz * 0.3).inflate(0.3);
            if (!touches(near)) return;
            lastPushTick.put(player.getUUID(), now);
            float impulse = pushImpulse(1F);
            if (impulse > 0) {
                body.addImpulse(dx * impulse, 0, dz * impulse, player.getX() + dx * 0.4, player.getY() + 0.6, player.getZ() + dz * 0.4);
            }
        }
    }

    // Server: living entities walking into the body push it like players do,
    // at half strength, scaled by their mass.
    private void mobContacts(ServerLevel level) {
        if (body == null) return;
        for (Entity entity : NearbyEntities.near(level, cachedBounds.inflate(0.5),
                e -> e instanceof LivingEntity && serverRider(e) && e.isAlive())) {
            LivingEntity mob = (LivingEntity) entity;
            float forward = mob.zza, strafe = mob.xxa;
            if (forward * forward + strafe * strafe < 0.01F) continue;
            float yaw = mob.getYRot() * (Mth.PI / 180F);
            float sin = Mth.sin(yaw), cos = Mth.cos(yaw);
            float dx = -sin * forward + cos * strafe;
            float dz = cos * forward + sin * strafe;
            float length = Mth.sqrt(dx * dx + dz * dz);
            dx /= length;
            dz /= length;
            AABB box = mob.getBoundingBox();
            AABB ahead = new AABB(box.minX, box.minY + 0.3, box.minZ, box.maxX, box.maxY, box.maxZ)
                    .move(dx * 0.1, 0, dz * 0.1);
            if (!touches(ahead)) continue;
            float impulse = pushImpulse(massOf(mob) / PLAYER_MASS) * 0.5F;
            if (impulse <= 0) continue;
            body.addImpulse(dx * impulse, 0, dz * impulse, mob.getX() + dx * box.getXsize() * 0.6,
                    box.minY + box.getYsize() * 0.35, mob.getZ() + dz * box.getZsize() * 0.6);
        }
    }

    /**
     * Rough mass from the bounding volume, scaled so a player-sized box weighs
     * {@link #PLAYER_MASS}.
     */
    protected static float massOf(Entity entity) {
        AABB box = entity.getBoundingBox();
        double volume = box.getXsize() * box.getYsize() * box.getZsize();
        return Mth.clamp((float) (volume / 0.648) * PLAYER_MASS, 5F, 4000F);
    }

    @Override
    public void landed(Entity entity, float speed) {
        if (level().isClientSide()) {
            // The server applies the landing.
            ZarithNetwork.sendLand(this, speed);
            return;
        }
        if (body == null || !solid || speed <= 0) return;
        AABB box = entity.getBoundingBox();
        AABB feet = new AABB(box.minX - 0.2, box.minY - 0.6, box.minZ - 0.2,
                box.maxX + 0.2, box.minY + 0.2, box.maxZ + 0.2);
        if (!touches(feet)) return;   // didn't land on this body
        float impulse = massOf(entity) * Math.min(speed, 30F) * landingShare();
        if (impulse <= 0) return;
        body.addImpulse(0, -impulse, 0, entity.getX(), box.minY, entity.getZ());
    }

    // Players and mobs standing on the body weigh on it. Returns a signature of
    // who stands there, so the caller wakes the body when riders change.
    private int addRiderWeight(ServerLevel level, Vector3f force, Vector3f torque, Vector3d com) {
        float share = riderWeightShare();
        if (share <= 0 || !solid) return 0;
        int signature = 0;
        float gravity = -body.space().gravity()[1];
        Vector3f lever = new Vector3f();
        for (Entity entity : NearbyEntities.near(level, cachedBounds.inflate(1.0),
                e -> e.isAlive() && !e.isSpectator() && !(e instanceof ZarithSolid)
                        && !e.isPassenger() && !e.noPhysics)) {
            AABB box = entity.getBoundingBox();
            boolean on = entity instanceof Player player
                    ? player.onGround() && !player.getAbilities().flying
                    && touches(new AABB(box.minX - 0.1, box.minY - 0.3, box.minZ - 0.1,
                    box.maxX + 0.1, box.minY + 0.05, box.maxZ + 0.1))
                    : standsOn(box);
            if (!on) continue;
            signature = signature * 31 + entity.getId() + 1;
            float weight = massOf(entity) * gravity * share;
            force.y -= weight;   // mass * gravity, downward
            // Applied at the feet.
            lever.set((float) (entity.getX() - com.x), (float) (box.minY - com.y), (float) (entity.getZ() - com.z));
            torque.add(lever.cross(0, -weight, 0, new Vector3f()));
        }
        return signature;
    }

    public void tick() {
        // Fell out of the world.
        if (getY() < level().getMinY() - 64) {
            discard();
            return;
        }
        blockEntities.tick();
        if (level().isClientSide()) {
            clientExpirePredictions();
            requestPush();
            return;
        }
        serverTick((ServerLevel) level());
    }

    private void serverTick(ServerLevel level) {
        if (grid.liveCount() == 0) {
            discard();
            return;
        }
        if (grid.liveSolidCount() == 0) {   // nothing left to collide
            if (body != null) {
                body.destroy();
                body = null;
            }
            noSolidsLeft(level);
            return;
        }
        PhysicsSpace space = LevelPhysics.get(level);
        if (space == null) return; // no physics here
        if (body == null || body.isDestroyed()) {
            createBody(space);
            if (body == null) return;
            hasLast = false;   // recreation (e.g. first tick) isn't an impact
        }
        if (!joints.isEmpty()) joints.tick(level, space, body);
        if (vehicle != null) vehicle.tick(this, space, body);
        if (slipTicks > 0) {
            if (restFriction < 0F) { // capture the real friction before dropping it
                restFriction = body.friction();
                body.setFriction(SLIP_FRICTION);
            }
            if (--slipTicks == 0) {
                body.setFriction(restFriction);
            }
        }
        // Riders are found before the pose moves, then carried along with it.
        List<Entity> riders = body.isActive() && solid
                ? findRiders(NearbyEntities.near(level, cachedBounds.inflate(1.0),
                BlockGroupEntity::serverRider)) : List.of();
        prevOrigin.set(origin);
        prevRotation.set(rotation);
        body.readPose(origin, rotation); // simulation moved the body
        body.linearVelocity(linear);
        body.angularVelocity(angular);
        updateDerived();
        Map<Entity, Vec3> carried = carryRiders(riders);
        // A sleeping body doesn't move, so it has nothing to push out.
        if (body.isActive()) {
            pushOutEntities(level, carried);
        }
        takeKnockback();
        onPose(level);

        if (isRemoved() || body == null) return; // removed during onPose
        if (solid) { // no hull while intangible
            mobContacts(level);
        }

        // ---- Resting / hibernation ----
        boolean awake = body.isActive();
        // Sleep after a run of slow ticks, unless swaying, slipping, held,
        // ridden or freshly spawned.
        if (!awake || swaying || slipTicks > 0 || holderId() >= 0 || isVehicle() || tickCount <= 40
                || linear.length() >= FREEZE_SPEED || angular.length() >= FREEZE_SPIN) {
            slowTicks = 0;
        } else if (++slowTicks >= FREEZE_TICKS) {
            body.deactivate();
            awake = false;
        }
        if (awake) {
            // A swaying body drifting slowly still counts as resting.
            restingTicks = (swaying && linear.length() < 1F) ? restingTicks + 1 : 0;
            if (hasLast) {
                detectImpacts(level);
                if (crushes()) crushEntities(level);
            }
            onAwake(level);
            if (isRemoved() || body == null) return;
        } else {
            restingTicks++;
        }

        // ---- Debris lifecycle ----
        if (debris && !awake && holderId() < 0) {
            if (++debrisRestTicks > debrisLifetimeTicks) {
                burst(level, grid.liveIds(), false);
                discard();
                return;
            }
        } else {
            debrisRestTicks = 0;
        }

        // A load-bearing body that just fell asleep gets its support re-checked.
        if (wasAwake && !awake && bearsLoad()) structureDirty = true;
        settleStructure(level);
        if (isRemoved() || body == null) return;

        onSettle(level, awake);
        if (isRemoved() || body == null) return;

        // ---- Fluids and burning ----
        applyFluids(level, awake);
        tickFire(level);
        if (isRemoved() || body == null) return; // burnt away
        if (!arrows.isEmpty()) arrows.tick(level, this, origin, rotation);

        // Rebuild the colliders when soft cells start or stop blocking entities.
        boolean softNow = softBlocksEntities();
        if (softNow != softSolid) {
            softSolid = softNow;
            collidersVersion = -1;
        }

        boolean solidNow = wantsSolid();
        if (awake || wasAwake || solidNow != solid) {
            solid = solidNow;
            ZarithNetwork.sendGroupPose(this, level.getGameTime(), origin, rotation, solid);
        }
        if (vehicle != null && (awake || wasAwake)) {
            ZarithNetwork.sendGroupWheels(this, vehicle.wheelData(), vehicle.dashboardSpeed(),
                    vehicle.dashboardRpm(), vehicle.dashboardGear());
        }

        wasAwake = awake;
        if (fireDirty) {
            fireDirty = false;
            ZarithNetwork.sendGroupFires(this, fires.keySet().toLongArray());
        }
        lastLinear.set(linear);
        lastAngular.set(angular);
        lastRotation.set(rotation);
        hasLast = true;
        if (soundCooldown > 0) soundCooldown--;
        if (splashCooldown > 0) splashCooldown--;
        if (fizzCooldown > 0) fizzCooldown--;
        if (throwerTicks > 0 && --throwerTicks == 0 && holderId() < 0) thrower = null;
        WorldBridge.tick(this);
        onEndTick(level);
    }

    private void createBody(PhysicsSpace space) {
        BodySettings settings = new BodySettings().at(origin.x, origin.y, origin.z)
                .rotated(rotation).moving(pendingLinear, pendingAngular);
        settings.restitution = 0.1F;
        configureBody(settings);
        // Bodies saved asleep come back asleep.
        settings.awake = !loadAsleep;
        passesSoft = settings.passesSoftTerrain;
        body = space.createBody(bodyShape(), settings);
        if (body == null) return;
        body.setOwner(this);
        loadAsleep = false;
    }

    /**
     * Rebuilds the body's shape from the grid after cells changed, and wakes it.
     * A no-op without a body.
     */
    private void reshape() {
        if (body == null || body.isDestroyed()) return;
        if (!body.space().reshape(body, bodyShape())) return;
        body.activate();
    }

    private void takeKnockback() {
        Vec3 knock = getDeltaMovement();
        if (knock.lengthSqr() < 1.0E-8 || body == null) return;
        setDeltaMovement(Vec3.ZERO);
        Vec3 v = knock.scale(KNOCKBACK_SCALE);
        if (v.length() > 25D) v = v.normalize().scale(25D);
        body.addVelocity((float) v.x, (float) v.y, (float) v.z);
    }

    /**
     * Adds to the body's world velocity in X and Y and to its spin about Y.
     */
    public void nudge(float vx, float vy, float spin) {
        if (body == null) return;
        body.linearVelocity(linear);
        body.angularVelocity(angular);
        body.setVelocities(linear.add(vx, vy, 0), angular.add(0, spin, 0));
    }

    /**
     * World velocity of a body-local point for the given velocities and rotation.
     */
    protected Vector3f pointVelocity(double lx, double ly, double lz,
                                     Vector3f lin, Vector3f ang, Quaternionf rot, Vector3f out) {
        Vector3f com = body.localCenterOfMass();
        Vector3f r = rot.transform(new Vector3f((float) lx - com.x, (float) ly - com.y, (float) lz - com.z));
        return ang.cross(r, out).add(lin);
    }

    protected Vector3f pointVelocity(int cell, Vector3f out) {
        return pointVelocity(grid.cx(cell), grid.cy(cell), grid.cz(cell),
                linear, angular, rotation, out);
    }

    private void detectImpacts(ServerLevel level) {
        List<Impact> impacts = new ArrayList<>();
        Vector3f was = new Vector3f();
        Vector3f now = new Vector3f();
        Vector3f delta = new Vector3f();
        Vector3d world = new Vector3d();
        // Small bodies probe every corner of each cell instead of its centre.
        boolean fine = grid.liveCount() <= FINE_CELLS;
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            if (!grid.kind(cell).collides()) continue;
            int probes = fine ? 8 : 1;
            float bestStrength = 0;
            Impact best = null;
            for (int i = 0; i < probes; i++) {
                double lx = grid.cx(cell), ly = grid.cy(cell), lz = grid.cz(cell);
                if (fine) {
                    AABB local = BlockBodies.localBounds(grid.state(cell));
                    lx = grid.cx(cell) + ((i & 1) == 0 ? local.minX : local.maxX);
                    ly = grid.cy(cell) + ((i & 2) == 0 ? local.minY : local.maxY);
                    lz = grid.cz(cell) + ((i & 4) == 0 ? local.minZ : local.maxZ);
                }
                pointVelocity(lx, ly, lz, lastLinear, lastAngular, lastRotation, was);
                pointVelocity(lx, ly, lz, linear, angular, rotation, now);
                was.sub(now, delta); // velocity lost this tick
                float strength = delta.length();
                if (strength < IMPACT_THRESHOLD || was.dot(delta) <= 0 || strength <= bestStrength) continue;
                localToWorld(lx, ly, lz, world);
                Vector3f direction = new Vector3f(was).normalize();
                if (!solidAhead(level, world, direction, fine ? 0 : 0.5)) continue;
                bestStrength = strength;
                best = new Impact(cell, strength, new Vector3d(world), direction);
            }
            if (best != null) impacts.add(best);
        }
        if (impacts.isEmpty()) return;
        impacts.sort(Comparator.comparingDouble(impact -> -impact.strength));
        List<Impact> chosen = new ArrayList<>();
        for (Impact impact : impacts) {
            boolean crowded = false;
            for (Impact other : chosen) {
                if (other.at.distanceSquared(impact.at) < 9) {   // skip impacts close to a stronger one
                    crowded = true;
                    break;
                }
            }
            if (crowded) continue;
            chosen.add(impact);
            if (chosen.size() >= MAX_IMPACTS_PER_TICK) break;
        }
        for (int i = 0; i < chosen.size(); i++) {
            playImpact(level, chosen.get(i), i == 0, fine ? 0 : 0.5);
        }
        if (bearsLoad() && grid.liveSolidCount() >= 2) impactDamage(level, chosen);
        onImpacts(level, impacts);
    }

    // Hard impacts wear down the struck cell and whatever load-bearing body
    // was hit; cells worn through are queued to break.
    private void impactDamage(ServerLevel level, List<Impact> impacts) {
        for (Impact impact : impacts) {
            if (impact.strength() < impactBreakSpeed || pendingBreaks.size() >= MAX_IMPACT_BREAKS) {
                continue;
            }
            float force = (impact.strength() - impactBreakSpeed) / 6F
                    * Mth.clamp(mass() / 2500F, 0.5F, 4F);
            if (grid.isLive(impact.cell()) && wearDown(impact.cell(), force / bondStrength(impact.cell()))) {
                pendingBreaks.add(impact.cell());
            }
            Vector3f d = impact.direction();
            double x = impact.at().x + d.x * 0.6, y = impact.at().y + d.y * 0.6, z = impact.at().z + d.z * 0.6;
            AABB point = new AABB(x - 0.05, y - 0.05, z - 0.05, x + 0.05, y + 0.05, z + 0.05);
            for (ZarithSolid other : ZarithSolids.near(level, point)) {
                if (other == this || !(other instanceof BlockGroupEntity group)
                        || !group.bearsLoad() || group.isRemoved()) continue;
                int hit = group.cellAt(x, y, z);
                if (hit >= 0 && group.pendingBreaks.size() < MAX_IMPACT_BREAKS
                        && group.wearDown(hit, force / group.bondStrength(hit))) {
                    group.pendingBreaks.add(hit);
                }
            }
        }
    }

    // Applies queued impact breaks, finishes a running structure check, then
    // starts a new one when support may have changed.
    private void settleStructure(ServerLevel level) {
        if (!pendingBreaks.isEmpty()) {
            IntList broken = new IntArrayList();
            for (int i = 0; i < pendingBreaks.size(); i++) {
                // Skip cells that are already gone.
                if (grid.isLive(pendingBreaks.getInt(i))) broken.add(pendingBreaks.getInt(i));
            }
            pendingBreaks.clear();
            if (!broken.isEmpty()) {
                burst(level, broken, false);
                breakingApart = true;
                try {
                    removeCells(level, broken);
                } finally {
                    breakingApart = false;
                }
                if (isRemoved()) return;   // nothing left of the body
            }
        }
        finishStructureJob(level);
        if (isRemoved() || !structureDirty) return;
        structureDirty = false;
        // A body too big to measure is assumed sound.
        if (!bearsLoad() || grid.liveSolidCount() == 0
                || grid.liveSolidCount() > maxStructureBlocks) return;
        collapseUnsupported(level);
    }

    /**
     * Runs structure solves off the server thread, one at a time.
     */
    private static final ExecutorService STRUCTURE_THREAD =
            Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "Zarith structure");
                thread.setDaemon(true);
                return thread;
            });
    private CompletableFuture<StructureSolver.Result> structureJob;
    private StructureSolver structureSolver;
    private IntArrayList structureCells;
    private int structureVersion;

    // Applies a finished solve, unless the grid changed meanwhile; then the
    // check runs again.
    private void finishStructureJob(ServerLevel level) {
        if (structureJob == null || !structureJob.isDone()) return;
        StructureSolver.Result result;
        try {
            result = structureJob.join();
        } catch (RuntimeException e) {
            Zarith.LOGGER.error("Zarith: structural check failed", e);
            result = null;
        }
        StructureSolver solver = structureSolver;
        IntArrayList cells = structureCells;
        structureJob = null;
        structureSolver = null;
        structureCells = null;
        if (result == null) return;
        if (grid.version() != structureVersion) {
            // Cells came and went while solving: rerun against the survivors.
            structureDirty = true;
            return;
        }
        if (result.collapses()) applyCollapse(level, solver, cells, result);
    }

    // Breaks the bonds the solve found and splits the unsupported parts off
    // as pieces.
    private void applyCollapse(ServerLevel level, StructureSolver solver, IntArrayList cells,
                               StructureSolver.Result result) {
        IntList from = new IntArrayList();
        IntList to = new IntArrayList();
        for (int i = 0; i < result.brokenFrom().size(); i++) {
            from.add(cells.getInt(result.brokenFrom().getInt(i)));
            to.add(cells.getInt(result.brokenTo().getInt(i)));
        }
        onBondsBroken(level, from, to);   // before anything frees
        IntList removed = new IntArrayList();
        breakingApart = true;
        try {
            for (IntArrayList indices : result.parts()) {
                IntArrayList part = new IntArrayList(indices.size());
                for (int k = 0; k < indices.size(); k++) part.add(cells.getInt(indices.getInt(k)));
                // The part is the whole body: nothing splits off, the body
                // just wakes and falls.
                if (part.size() >= grid.liveSolidCount()) {
                    if (body != null) body.activate();
                    return;
                }
                if (spawnPiece(level, part)) {
                    for (int j = 0; j < part.size(); j++) {
                        grid.remove(part.getInt(j));
                        removed.add(part.getInt(j));
                    }
                }
            }
            if (removed.isEmpty()) return;
            // Separate whatever else the removal disconnected.
            separate(level, grid.components(), removed);
            finishRemoval(level, removed);
        } finally {
            breakingApart = false;
        }
        structureDirty = false;
    }

    // Starts a structure check: cells resting on world blocks or on other
    // solids are supports; the solve runs off-thread and lands in a later tick.
    protected void collapseUnsupported(ServerLevel level) {
        if (structureJob != null) {
            structureDirty = true;   // still working: judge again when it's done
            return;
        }
        Direction up = gridFrame(rotation)[Direction.UP.ordinal()];
        Vector3f worldUp = worldDirection(up.getStepX(), up.getStepY(), up.getStepZ());
        // Only bodies standing roughly upright are checked.
        if (worldUp.y < 0.9F) return;
        StructureSolver solver = new StructureSolver();
        IntArrayList cells = new IntArrayList();
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            if (!grid.kind(cell).collides()) continue;
            solver.add(grid.x(cell), grid.y(cell), grid.z(cell),
                    Math.max(1F, cellDensity(cell)), bondStrength(cell));
            cells.add(cell);
        }
        Vector3d at = new Vector3d();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        boolean any = false;
        for (int i = 0; i < cells.size(); i++) {
            int cell = cells.getInt(i);
            // Backed by a cell below: not a support candidate.
            if (solver.at(grid.x(cell) - up.getStepX(), grid.y(cell) - up.getStepY(),
                    grid.z(cell) - up.getStepZ()) >= 0) continue;
            cellToWorld(cell, at);
            double x = at.x, y = at.y - 0.75, z = at.z;
            probe.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
            BlockState below = level.getBlockState(probe);
            boolean held = !below.isAir() && !below.getCollisionShape(level, probe).isEmpty();
            if (!held) {
                AABB point = new AABB(x - 0.05, y - 0.05, z - 0.05, x + 0.05, y + 0.05, z + 0.05);
                for (ZarithSolid other : ZarithSolids.near(level, point)) {
                    if (other != this && other.overlaps(point)) {
                        held = true;
                        break;
                    }
                }
            }
            if (!held) continue;
            solver.setSupport(i, true);
            any = true;
        }
        if (!any) return;
        int sx = up.getStepX(), sy = up.getStepY(), sz = up.getStepZ();
        structureSolver = solver;
        structureCells = cells;
        structureVersion = grid.version();
        structureJob = CompletableFuture.supplyAsync(
                () -> solver.solve(sx, sy, sz), STRUCTURE_THREAD);
    }

    // Whether world terrain or another solid lies just ahead of a point moving
    // in a direction.
    private boolean solidAhead(ServerLevel level, Vector3d at, Vector3f direction, double inset) {
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (double reach : new double[] { 0.2 + inset, 0.55 + inset }) {
            double x = at.x + direction.x * reach, y = at.y + direction.y * reach, z = at.z + direction.z * reach;
            probe.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
            BlockState state = level.getBlockState(probe);
            if (!state.isAir() && (!passesSoft || !state.is(SOFT_TERRAIN))
                    && !state.getCollisionShape(level, probe).isEmpty()) return true;
            AABB point = new AABB(x - 0.05, y - 0.05, z - 0.05, x + 0.05, y + 0.05, z + 0.05);
            for (ZarithSolid other : ZarithSolids.near(level, point)) {
                if (other != this && other.overlaps(point)) return true;
            }
        }
        return false;
    }

    /**
     * Server: impact sound and dust, or bubbles under water.
     */
    private void playImpact(ServerLevel level, Impact impact, boolean loudest, double inset) {
        double x = impact.at.x + impact.direction.x * inset;
        double y = impact.at.y + impact.direction.y * inset;
        double z = impact.at.z + impact.direction.z * inset;
        BlockPos contact = BlockPos.containing(x + impact.direction.x * 0.3,
                y + impact.direction.y * 0.3, z + impact.direction.z * 0.3);
        BlockState ground = level.getBlockState(contact);
        boolean hitGround = !ground.getCollisionShape(level, contact).isEmpty();
        boolean underwater = !level.getFluidState(BlockPos.containing(x, y, z)).isEmpty();
        float strength = impact.strength;
        // One sound per cooldown, except for the strongest impact.
        if (loudest || soundCooldown == 0) {
            boolean heavy = strength > HEAVY_IMPACT;
            // Size-scaled: big bodies thump.
            float size = impactSize();
            float volume = Mth.clamp(strength / 8F, 0.3F, 1.2F) * size
                    * (underwater ? 0.5F : 1F);
            float pitch = Mth.clamp(1.15F - size * 0.2F, 0.7F, 1.2F)
                    + (random.nextFloat() - 0.5F) * 0.15F;
            level.playSound(null, x, y, z, impactSound(heavy, grid.state(impact.cell)),
                    SoundSource.BLOCKS, volume * (heavy ? 1F : 0.7F), underwater ? pitch * 0.7F : pitch);
            soundCooldown = 3;
        }
        if (underwater) {
            level.sendParticles(ParticleTypes.BUBBLE, x, y, z, Mth.clamp((int) (strength * 2F), 4, MAX_BURST_PARTICLES),
                    0.4, 0.2, 0.4, 0.05);
            return;
        }
        impactDust(level, impact, x, y, z);
        if (hitGround) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), x, y, z,
                    Mth.clamp((int) strength * 2, 4, 24), 0.4, 0.1, 0.4, 0.15);
        }
    }

    private void crushEntities(ServerLevel level) {
        float speed = linear.length() + angular.length() * (float) getBoundingBox().getSize();
        if (speed < CRUSH_SPEED) return;
        List<Entity> victims = NearbyEntities.near(level, getBoundingBox().inflate(0.5),
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator() && !ignores(e));
        if (victims.isEmpty()) return;
        Holder<DamageType> type = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(crushDamageType());
        Player by = crushAttacker(level);
        DamageSource source = by != null ? new DamageSource(type, this, by) : new DamageSource(type, this);
        Vector3f velocity = new Vector3f();
        for (Entity hit : victims) {
            LivingEntity victim = (LivingEntity) hit;
            // Only colliders above the victim's waist that touch it count.
            AABB box = victim.getBoundingBox();
            AABB reach = box.inflate(0.1);
            double waist = box.minY + box.getYsize() * 0.5;
            // Closing speed between the victim's own fall and the body's
            // downward motion at the contact.
            float ownFall = (float) (victim.getY() - victim.yo) * 20F;
            float hardest = 0;
            float pushX = 0, pushZ = 0;
            for (Collider c : near(reach)) {
                if (c.y() <= waist || !c.coarse[0].intersects(reach)) continue;
                if (frame.depth(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, reach) <= 0) continue;
                pointVelocity(c.lx, c.ly, c.lz, linear, angular, rotation, velocity);
                float closing = ownFall - velocity.y;
                if (closing > hardest) {
                    hardest = closing;
                    pushX = velocity.x;
                    pushZ = velocity.z;
                }
            }
            if (hardest < CRUSH_SPEED || !victim.hurtServer(level, source,
                    crushDamage(hardest))) {
                continue;
            }
            victim.push(pushX * 0.08, 0, pushZ * 0.08);
        }
    }

    // Buoyancy, drag, current and swell for cells in fluids, plus splashes,
    // lava ignition and rider weight while floating.
    private void applyFluids(ServerLevel level, boolean awake) {
        if (tickCount % (awake ? 5 : 20) == 0) {
            nearFluid = level.containsAnyLiquid(getBoundingBox().inflate(0.5));
        }
        swaying = false;
        if (!nearFluid) {
            wetCells.clear();
            return;
        }
        float current = currentSpeed();
        double sway = swayAmount();
        // Time in seconds, for the swell waves.
        double time = level.getGameTime() / 20D;
        float gravity = -body.space().gravity()[1];
        Vector3f comLocal = body.localCenterOfMass();
        Vector3d com = localToWorld(comLocal.x, comLocal.y, comLocal.z, new Vector3d());
        Vector3f force = new Vector3f();
        Vector3f torque = new Vector3f();
        Vector3f sampleForce = new Vector3f();
        Vector3f lever = new Vector3f();
        Vector3f velocity = new Vector3f();
        Vector3d world = new Vector3d();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        boolean fine = grid.liveCount() <= FINE_CELLS;
        int samples = fine ? 8 : 1;
        double half = fine ? 0.25 : 0.5;   // half height of each sample
        boolean flowing = false;
        int splashes = 0;
        double splashX = 0, splashY = 0, splashZ = 0;
        float splashSpeed = 0;
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            boolean wet = false;
            boolean lavaHere = false;
            float floatMass = buoyancy(cell) / samples;
            for (int i = 0; i < samples; i++) {
                double lx = grid.cx(cell), ly = grid.cy(cell), lz = grid.cz(cell);
                if (fine) {
                    lx += (i & 1) == 0 ? -0.25 : 0.25;
                    ly += (i & 2) == 0 ? -0.25 : 0.25;
                    lz += (i & 4) == 0 ? -0.25 : 0.25;
                }
                localToWorld(lx, ly, lz, world);
                probe.set(Mth.floor(world.x), Mth.floor(world.y), Mth.floor(world.z));
                FluidState fluid = level.getFluidState(probe);
                // A point just above the surface still reads the fluid below.
                if (fluid.isEmpty()) {
                    probe.move(Direction.DOWN);
                    fluid = level.getFluidState(probe);
                }
                double depth = fluid.isEmpty() ? 0
                        : Mth.clamp((probe.getY() + fluid.getHeight(level, probe) - (world.y - half)) / (2 * half), 0, 1);
                if (depth <= 0) continue;
                boolean lava = fluid.is(FluidTags.LAVA);
                lavaHere |= lava;
                pointVelocity(lx, ly, lz, linear, angular, rotation, velocity);
                if (!wet && !wetCells.get(cell) && velocity.y < -2F && !lava) {   // water only
                    splashes++;
                    splashX += world.x;
                    splashY += probe.getY() + fluid.getHeight(level, probe);
                    splashZ += world.z;
                    splashSpeed = Math.max(splashSpeed, -velocity.y);
                }
                wet = true;
                if (!grid.kind(cell).hasMass()) continue; // massless cells feel no force
                Vec3 flow = fluid.getFlow(level, probe);
                if (flow.lengthSqr() > 1.0E-4) flowing = true;
                float drag = fluidDrag(cell, lava) / samples * (float) depth;
                double swellX = 0, swellZ = 0;
                // Two travelling waves of swell; lava doesn't swell.
                if (sway > 0 && !lava) {
                    double p1 = time * SWELL_W1 - (world.x * 0.6 + world.z * 0.8) * SWELL_K1;
                    double p2 = time * SWELL_W2 - (world.z - world.x) * 0.7071 * SWELL_K2 + 1.7;
                    double a = sway * Math.sin(p1);
                    double b = sway * 0.6 * Math.sin(p2);
                    swellX = a * 0.6 - b * 0.7071;
                    swellZ = a * 0.8 + b * 0.7071;
                    swaying = true;
                }
                // Drag pulls the sample towards the fluid's own velocity.
                sampleForce.set((float) (flow.x * current + swellX) - velocity.x,
                        (float) (flow.y * current) - velocity.y,
                        (float) (flow.z * current + swellZ) - velocity.z).mul(drag);
                sampleForce.y += floatMass * gravity * (float) depth
                        - velocity.y * HEAVE_DAMPING * floatMass * (float) depth;
                force.add(sampleForce);
                lever.set((float) (world.x - com.x), (float) (world.y - com.y), (float) (world.z - com.z));
                torque.add(lever.cross(sampleForce, new Vector3f()));
            }
            if (wet) {
                wetCells.set(cell);
            } else {
                wetCells.clear(cell);
            }
            if (lavaHere) ignite(cell);
        }
        if (splashes > 0 && splashCooldown == 0) {
            double x = splashX / splashes, y = splashY / splashes, z = splashZ / splashes;
            level.playSound(null, x, y, z, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS,
                    Mth.clamp(splashSpeed / 8F, 0.3F, 1.0F) * Mth.clamp(splashes / 6F, 0.5F, 1.5F),
                    0.8F + random.nextFloat() * 0.3F);
            level.sendParticles(ParticleTypes.SPLASH, x, y + 0.1, z, Math.min(60, splashes * 8),
                    1.0, 0.1, 1.0, 0.2);
            level.sendParticles(ParticleTypes.BUBBLE, x, y - 0.5, z, Math.min(30, splashes * 4),
                    0.8, 0.4, 0.8, 0.1);
            splashCooldown = 8;
        }
        if (force.lengthSquared() == 0) return;
        int riders = addRiderWeight(level, force, torque, com);
        boolean ridersChanged = riders != riderSignature;
        riderSignature = riders;
        // A sleeping body wakes for a flowing current, a change of riders or swell.
        if (awake) {
            body.addForceAndTorque(force.x, force.y, force.z, torque.x, torque.y, torque.z);
        } else if ((flowing && current > 0) || ridersChanged || swaying) {
            body.activate();
        }
    }

    /**
     * Whether a cell's block can burn.
     */
    protected boolean flammable(int cell) {
        return BlockTools.burnOdds(grid.state(cell)) > 0;
    }

    /**
     * Sets a cell alight if it can burn.
     */
    public boolean ignite(int cell) {
        return ignite(cell, null, false);
    }

    /**
     * Lights a cell. The fire goes on the open face turned most towards
     * {@code toward}, or the top face without it; {@code again} lights a cell
     * that already burns.
     */
    public boolean ignite(int cell, Vec3 toward, boolean again) {
        if (level().isClientSide() || !burns() || !grid.isLive(cell)) return false;
        // Dry (or in lava), flammable and not already burning.
        if (wetCells.get(cell) && !inLava(cell) || !flammable(cell)
                || !again && onFire(cell)) return false;
        Vector3d centre = cellToWorld(cell, new Vector3d());
        Vector3f want = toward == null ? new Vector3f(0F, 1F, 0F)
                : new Vector3f((float) (toward.x - centre.x), (float) (toward.y - centre.y),
                (float) (toward.z - centre.z));
        Vector3d at = new Vector3d();
        long best = 0L;
        float bestDot = Float.NEGATIVE_INFINITY;
        for (Direction direction : Direction.values()) {
            long spot = BlockPos.asLong(grid.x(cell) + direction.getStepX(),
                    grid.y(cell) + direction.getStepY(), grid.z(cell) + direction.getStepZ());
            if (fires.containsKey(spot)
                    || grid.liveAt(BlockPos.getX(spot), BlockPos.getY(spot), BlockPos.getZ(spot)) >= 0
                    || !openSpot(spot, at)) continue;
            float dot = worldDirection(direction.getStepX(), direction.getStepY(), direction.getStepZ()).dot(want);
            if (dot > bestDot) {
                bestDot = dot;
                best = spot;
            }
        }
        if (bestDot == Float.NEGATIVE_INFINITY) return false;
        fires.put(best, 0);
        fireDirty = true;
        return true;
    }

    /**
     * Whether a cell faces a live fire.
     */
    public boolean onFire(int cell) {
        if (fires.isEmpty()) return false;
        for (Direction direction : Direction.values()) {
            if (fires.containsKey(BlockPos.asLong(grid.x(cell) + direction.getStepX(),
                    grid.y(cell) + direction.getStepY(), grid.z(cell) + direction.getStepZ()))) return true;
        }
        return false;
    }

    /**
     * Whether fire could occupy a fire spot; fills out with its world centre.
     */
    private boolean openSpot(long spot, Vector3d at) {
        spotToWorld(spot, at);
        BlockState there = level().getBlockState(BlockPos.containing(at.x, at.y, at.z));
        return (there.canBeReplaced() || there.is(BlockTags.FIRE))
                && (there.getFluidState().isEmpty() || there.getFluidState().is(FluidTags.LAVA));
    }

    /**
     * Copies another body's fires onto this one where they touch its cells.
     */
    public void catchFires(Long2IntMap spots) {
        for (Long2IntMap.Entry entry : spots.long2IntEntrySet()) {
            // Only onto faces that exist, keeping their age.
            if (touchesCell(grid, entry.getLongKey())) {
                fires.put(entry.getLongKey(), entry.getIntValue());
            }
        }
        fireDirty = true;
    }

    private static boolean touchesCell(BlockGrid blocks, long spot) {
        int x = BlockPos.getX(spot), y = BlockPos.getY(spot), z = BlockPos.getZ(spot);
        if (blocks.liveAt(x, y, z) >= 0) return false;
        for (Direction direction : Direction.values()) {
            if (blocks.liveAt(x + direction.getStepX(), y + direction.getStepY(),
                    z + direction.getStepZ()) >= 0) return true;
        }
        return false;
    }

    private void pruneFires() {
        LongIterator keys = fires.keySet().iterator();
        while (keys.hasNext()) {
            if (!touchesCell(grid, keys.nextLong())) {
                keys.remove();
                fireDirty = true;
            }
        }
    }

    private boolean inLava(int cell) {
        Vector3d world = cellToWorld(cell, new Vector3d());
        return level().getFluidState(BlockPos.containing(world.x, world.y, world.z)).is(FluidTags.LAVA)
                || level().getFluidState(BlockPos.containing(world.x, world.y - 0.5, world.z)).is(FluidTags.LAVA);
    }

    // Puts out a fire with smoke and a fizz.
    private void douse(long spot, Vector3d at) {
        fires.remove(spot);
        fireDirty = true;
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.5, at.z,
                    3, 0.3, 0.2, 0.3, 0.02);
            if (fizzCooldown == 0) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.BLOCKS, 0.6F, 1.6F + random.nextFloat() * 0.6F);
                fizzCooldown = 6;
            }
        }
    }

    /**
     * Tries to ignite every cell within {@code radius} of a point.
     */
    public void igniteNear(Vec3 at, double radius) {
        Vector3d world = new Vector3d();
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            cellToWorld(cell, world);
            if (world.distanceSquared(at.x, at.y, at.z) <= (radius + 0.5) * (radius + 0.5)) {
                ignite(cell, at, false);
            }
        }
    }

    // Burning: finds new sources, then ages, spreads and puts out fires along
    // the lines of vanilla fire, and burns cells away.
    private void tickFire(ServerLevel level) {
        if (!burns()) {
            if (!fires.isEmpty()) {
                fires.clear();
                fireDirty = true;
            }
            return;
        }
        scanFireSources(level);
        if (fires.isEmpty()) return;
        Direction[] gridDirs = gridFrame(rotation);
        boolean fireTick = level.canSpreadFireAround(blockPosition());
        boolean spreadToWorld = fireTick && fireSpreadsToWorld();
        Vector3d world = new Vector3d();
        Vector3d other = new Vector3d();
        IntList burnt = new IntArrayList();
        Long2IntOpenHashMap lit = new Long2IntOpenHashMap(); // collected, committed after
        for (long spot : fires.keySet().toLongArray()) {
            if (!openSpot(spot, world)) {   // the spot is blocked or flooded
                BlockState there = level.getBlockState(BlockPos.containing(world.x, world.y, world.z));
                if (!there.getFluidState().isEmpty()) {
                    douse(spot, world);
                } else {
                    fires.remove(spot);
                    fireDirty = true;
                }
                continue;
            }
            if (!fireTick || random.nextInt(35) != 0) continue;
            BlockPos pos = BlockPos.containing(world.x, world.y, world.z);
            int age = fires.get(spot);
            if (level.isRaining() && nearRain(level, pos) && random.nextFloat() < 0.2F + age * 0.03F) {
                douse(spot, world);
                continue;
            }
            fires.put(spot, Math.min(15, age + random.nextInt(3) / 2));
            int below = beside(spot, gridDirs[Direction.DOWN.ordinal()]);
            if (!feedsFire(spot)) {
                // No fuel beside it: dies once nothing is below it or it has aged.
                if (below < 0 || age > 3) {
                    fires.remove(spot);
                    fireDirty = true;
                }
                continue;
            }
            if (age == 15 && random.nextInt(4) == 0 && (below < 0 || !flammable(below))) {
                // A full-grown fire without fuel beneath may burn out.
                fires.remove(spot);
                fireDirty = true;
                continue;
            }
            boolean humid = level.environmentAttributes()
                    .getValue(EnvironmentAttributes.INCREASED_FIRE_BURNOUT, pos);
            int wet = humid ? -50 : 0;
            for (Direction direction : Direction.values()) {
                int cell = beside(spot, gridDirs[direction.ordinal()]);
                if (cell < 0 || burnt.contains(cell)) continue;
                int chance = (direction.getAxis() == Direction.Axis.Y ? 250 : 300) + wet;
                if (random.nextInt(chance) < BlockTools.burnOdds(grid.state(cell))) {
                    burnt.add(cell);
                    if (random.nextInt(age + 10) < 5 && !level.isRainingAt(pos.relative(direction))) {
                        lit.put(grid.pos(cell), Math.min(age + random.nextInt(5) / 4, 15));
                    }
                }
            }
            // Spread to nearby open spots beside flammable cells, mostly upward.
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    for (int dy = -1; dy <= 4; dy++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        long next = gridOffset(spot, gridDirs, dx, dy, dz);
                        if (fires.containsKey(next) || lit.containsKey(next)) continue;
                        int odds = igniteOdds(next);
                        if (odds <= 0) continue;
                        int limit = dy > 1 ? 100 + (dy - 1) * 100 : 100;
                        int spread = (odds + 40 + level.getDifficulty().getId() * 7) / (age + 30);
                        if (humid) spread /= 2; // humid places spread less
                        if (spread <= 0 || random.nextInt(limit) > spread
                                || !openSpot(next, other)) continue;
                        if (level.isRaining() && nearRain(level, BlockPos.containing(other.x, other.y, other.z))) continue;
                        lit.put(next, Math.min(15, age + random.nextInt(5) / 4));
                    }
            // Now and then set the world alight nearby.
            if (spreadToWorld && random.nextInt(4) == 0) lightWorld(level, world);
        }
        if (!lit.isEmpty()) {
            fires.putAll(lit);
            fireDirty = true;
        }
        burnEntities(level);
        if (burnt.isEmpty()) return;
        for (int i = 0; i < Math.min(burnt.size(), 8); i++) {
            cellToWorld(burnt.getInt(i), world);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, world.x, world.y, world.z,
                    4, 0.3, 0.3, 0.3, 0.02);
        }
        removeCells(level, burnt);
    }

    // The spot a gridFrame offset away from {@code spot}; may lie outside the grid.
    private static long gridOffset(long spot, Direction[] gridDirs, int east, int up, int south) {
        Direction e = gridDirs[Direction.EAST.ordinal()];
        Direction u = gridDirs[Direction.UP.ordinal()];
        Direction s = gridDirs[Direction.SOUTH.ordinal()];
        return BlockPos.offset(spot,
                e.getStepX() * east + u.getStepX() * up + s.getStepX() * south,
                e.getStepY() * east + u.getStepY() * up + s.getStepY() * south,
                e.getStepZ() * east + u.getStepZ() * up + s.getStepZ() * south);
    }

    private static boolean nearRain(ServerLevel level, BlockPos pos) {
        return level.isRainingAt(pos) || level.isRainingAt(pos.west()) || level.isRainingAt(pos.east())
                || level.isRainingAt(pos.north()) || level.isRainingAt(pos.south());
    }

    private boolean feedsFire(long spot) {
        for (Direction direction : Direction.values()) {
            int cell = beside(spot, direction);
            if (cell >= 0 && flammable(cell)) return true;
        }
        return false;
    }

    private int igniteOdds(long spot) {
        if (grid.liveAt(BlockPos.getX(spot), BlockPos.getY(spot), BlockPos.getZ(spot)) >= 0) return 0;
        int odds = 0;
        for (Direction direction : Direction.values()) {
            int cell = beside(spot, direction);
            if (cell >= 0) odds = Math.max(odds, BlockTools.igniteOdds(grid.state(cell)));
        }
        return odds;
    }

    // Lightning, burning projectiles and fireballs light cells every tick;
    // fire blocks, lava and campfires in the world are checked every 10 ticks,
    // every 40 while asleep.
    private void scanFireSources(ServerLevel level) {
        for (Entity source : NearbyEntities.near(level, getBoundingBox().inflate(1.0),
                e -> e instanceof LightningBolt
                        || (e instanceof Projectile projectile && (projectile.isOnFire()
                        || projectile instanceof SmallFireball || projectile instanceof LargeFireball)))) {
            if (source instanceof LightningBolt) {
                igniteNear(source.position(), 2.5);
                continue;
            }
            // Trace the path swept since last tick, so a fast projectile can't
            // pass through without lighting anything.
            Vec3 from = new Vec3(source.xo, source.yo, source.zo);
            Vec3 to = source.position();
            for (int i = 0; i <= 4; i++) {
                Vec3 p = from.lerp(to, i / 4D);
                int cell = cellAt(p.x, p.y, p.z);
                if (cell >= 0) {
                    ignite(cell, from, false);
                    break;
                }
            }
        }
        boolean asleep = body != null && !body.isActive();
        if (tickCount % (asleep ? 40 : 10) != 0) return;

        Vector3d world = new Vector3d();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            if (onFire(cell)) continue;
            cellToWorld(cell, world);
            BlockPos at = BlockPos.containing(world.x, world.y, world.z);
            if (isFireSource(level.getBlockState(at))) {
                ignite(cell);
                continue;
            }
            for (Direction direction : Direction.values()) {
                if (isFireSource(level.getBlockState(probe.setWithOffset(at, direction)))) {
                    ignite(cell, Vec3.atCenterOf(probe), false);
                    break;
                }
            }
        }
        catchFromNeighbours(level);
    }

    // Fires on a nearby body may catch on this body's cells beside them.
    private void catchFromNeighbours(ServerLevel level) {
        Vector3d spot = new Vector3d();
        for (ZarithSolid solid : ZarithSolids.near(level, getBoundingBox().inflate(1.2))) {
            if (solid == this || !(solid instanceof BlockGroupEntity other) || other.fires.isEmpty()) continue;
            for (LongIterator it = other.fires.keySet().iterator(); it.hasNext(); ) {
                long key = it.nextLong();
                other.spotToWorld(key, spot);
                if (!getBoundingBox().inflate(1.0).contains(spot.x, spot.y, spot.z)) continue;
                // Probe this body's cells just beside the flame.
                for (Direction direction : Direction.values()) {
                    int cell = cellAt(spot.x + direction.getStepX() * 0.75,
                            spot.y + direction.getStepY() * 0.75,
                            spot.z + direction.getStepZ() * 0.75);
                    if (cell >= 0 && !onFire(cell) && random.nextInt(3) == 0) {
                        ignite(cell, new Vec3(spot.x, spot.y, spot.z), false);
                        return;
                    }
                }
            }
        }
    }

    // Fire blocks, lava and lit campfires.
    private static boolean isFireSource(BlockState state) {
        return state.is(BlockTags.FIRE) || state.getFluidState().is(FluidTags.LAVA)
                || CampfireBlock.isLitCampfire(state);
    }

    // Places a fire block in the world near a burning spot.
    private void lightWorld(ServerLevel level, Vector3d at) {
        BlockPos pos = BlockPos.containing(at.x + random.nextInt(3) - 1.0,
                at.y + random.nextInt(3) - 1.0, at.z + random.nextInt(3) - 1.0);
        if (level.getBlockState(pos).isAir() && BaseFireBlock.canBePlacedAt(level, pos, Direction.UP)) {
            level.setBlock(pos, BaseFireBlock.getState(level, pos), 11);
        }
    }

    private void burnEntities(ServerLevel level) {
        if (fires.isEmpty()) return;
        List<Entity> nearby = NearbyEntities.near(level, getBoundingBox().inflate(1.0),
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator());
        if (nearby.isEmpty()) return;
        Vector3d world = new Vector3d();
        for (Entity entity : nearby) {
            AABB box = entity.getBoundingBox();
            for (LongIterator it = fires.keySet().iterator(); it.hasNext(); ) {
                long spot = it.nextLong();
                spotToWorld(spot, world);
                if (box.intersects(world.x - 0.5, world.y - 0.5, world.z - 0.5,
                        world.x + 0.5, world.y + 0.5, world.z + 0.5)) {
                    if (!entity.fireImmune()) {
                        entity.setRemainingFireTicks(entity.getRemainingFireTicks() + 1);
                        if (entity.getRemainingFireTicks() == 0) {
                            entity.igniteForSeconds(8F);
                        }
                    }
                    entity.hurtServer(level, level.damageSources().inFire(), 1F);
                    break;
                }
            }
        }
    }

    /**
     * A bolt struck this body.
     */
    public void thunderHit(ServerLevel level, LightningBolt bolt) {
        igniteNear(bolt.position(), 2.5);
    }

    /**
     * Vanilla's block interaction range for a player.
     */
    protected static double reach(Player player) {
        return player.blockInteractionRange();
    }

    private boolean inReach(ServerPlayer player, Vector3d at) {
        double reach = reach(player) + REACH_SLACK;
        return player.getEyePosition().distanceToSqr(at.x, at.y, at.z) <= reach * reach;
    }

    /**
     * Break progress for a player mining a body cell. A player standing on a
     * body isn't on the ground to vanilla, so the airborne slowdown is undone.
     */
    public static float destroyProgress(Player player, BlockState state, Level level, BlockPos pos) {
        float progress = state.getDestroyProgress(player, level, pos);
        if (!player.onGround() && !player.getAbilities().flying
                && SolidCollision.standingOnSolid(player)) {
            progress *= 5F;
        }
        return progress;
    }

    /**
     * Server: a player mined a cell on this body.
     */
    public void mineCell(ServerPlayer player, int cell) {
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        if (!grid.isLive(cell) || player.isSpectator()) return;
        Vector3d world = cellToWorld(cell, new Vector3d());
        if (!inReach(player, world)) return;
        BlockPos pos = BlockPos.containing(world.x, world.y, world.z);   // representative position for the block API
        BlockState state = grid.state(cell);
        long now = level.getGameTime();
        float perTick = destroyProgress(player, state, level, pos);
        if (!player.isCreative() && perTick < 1F) {
            long needed = perTick <= 0F ? Long.MAX_VALUE : (long) Math.ceil(1F / perTick);
            Long last = lastMineTick.get(player.getUUID());
            if (last != null && now - last < needed * 0.5) return; // mining faster than the block allows
        }
        lastMineTick.put(player.getUUID(), now);
        ItemStack tool = player.getMainHandItem();
        if (!player.isCreative()) {
            if (player.hasCorrectToolForDrops(state)) {
                for (ItemStack stack : Block.getDrops(state, level, pos, null, player, tool)) {
                    spawnDrop(level, stack, world);
                }
            }
            tool.mineBlock(level, state, pos, player);
            player.awardStat(Stats.BLOCK_MINED.get(state.getBlock()));
            player.causeFoodExhaustion(0.005F);
        }
        level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        IntList ids = new IntArrayList();
        ids.add(cell);
        removeCells(level, ids);
    }

    /**
     * What an axe would strip a cell to, or null.
     */
    public BlockState strippedState(Player player, InteractionHand hand, int cell) {
        if (!canStrip(cell)) return null;
        BlockState stripped = BlockTools.axeResult(grid.state(cell), player.getItemInHand(hand));
        return stripped != null && stripped != grid.state(cell) ? stripped : null;
    }

    /**
     * Items that light things: flint and steel, fire charges.
     */
    public static boolean lights(ItemStack stack) {
        return stack.getItem() instanceof FlintAndSteelItem
                || stack.getItem() instanceof FireChargeItem;
    }

    /**
     * Server: an axe, flint and steel or fire charge used on a body cell.
     */
    public void useOnCell(ServerPlayer player, int cell, InteractionHand hand) {
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        if (!grid.isLive(cell) || player.isSpectator()) return;
        Vector3d world = cellToWorld(cell, new Vector3d());
        if (!inReach(player, world)) return;
        ItemStack stack = player.getItemInHand(hand);
        // Lighting items never strip.
        BlockState stripped = lights(stack) ? null : strippedState(player, hand, cell);
        if (stripped != null) {
            level.playSound(player, world.x, world.y, world.z,
                    BlockTools.axeSound(grid.state(cell), stripped), SoundSource.BLOCKS, 1F, 1F);
            setCellState(level, cell, stripped);
            stack.hurtAndBreak(1, player, hand.asEquipmentSlot());
            player.swing(hand, SwingAnimation.DEFAULT, true);
            return;
        }
        if (stack.getItem() instanceof FlintAndSteelItem) {
            level.playSound(null, world.x, world.y, world.z, SoundEvents.FLINTANDSTEEL_USE,
                    SoundSource.BLOCKS, 1F, random.nextFloat() * 0.4F + 0.8F);
            stack.hurtAndBreak(1, player, hand.asEquipmentSlot());
        } else if (stack.getItem() instanceof FireChargeItem) {
            level.playSound(null, world.x, world.y, world.z, SoundEvents.FIRECHARGE_USE,
                    SoundSource.BLOCKS, 1F, (random.nextFloat() - random.nextFloat()) * 0.2F + 1F);
            if (!player.getAbilities().instabuild) stack.shrink(1);
        } else {
            return;   // nothing this item does here
        }
        player.swing(hand, SwingAnimation.DEFAULT, true);
        ignite(cell, player.getEyePosition(), true);
    }

    /**
     * Server: a player put out one of the body's fires.
     */
    public void putOutFire(ServerPlayer player, long spot) {
        if (!(level() instanceof ServerLevel level) || isRemoved() || player.isSpectator()
                || !fires.containsKey(spot)) return;
        Vector3d world = spotToWorld(spot, new Vector3d());
        if (!inReach(player, world)) return;
        fires.remove(spot);
        fireDirty = true;
        level.levelEvent(null, LevelEvent.SOUND_EXTINGUISH_FIRE,
                BlockPos.containing(world.x, world.y, world.z), 0);
    }

    /**
     * Changes one cell's block state, syncs it and rebuilds the shape.
     */
    public void setCellState(ServerLevel level, int cell, BlockState state) {
        grid.setState(cell, state);
        ZarithNetwork.sendGroupState(this, cell, Block.getId(state));
        // Rebuild the colliders from the changed grid.
        collidersVersion = -1;
        updateDerived();
        reshape();
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        InteractionResult grab = Grabs.interact(this, player, hand);
        if (grab != InteractionResult.PASS) return grab;
        InteractionResult tool = Links.interact(this, player, hand, position().add(location));
        if (tool != InteractionResult.PASS) return tool;
        return mount(player, hand);
    }

    // Boarding the driver's seat.
    private InteractionResult mount(Player player, InteractionHand hand) {
        if (vehicle == null || hand != InteractionHand.MAIN_HAND || player.isSecondaryUseActive()) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    // One rider, and only on vehicles.
    protected boolean canAddPassenger(Entity passenger) {
        return vehicle != null && getPassengers().isEmpty();
    }

    // The seat follows the body's current pose.
    @Override
    protected void positionRider(Entity passenger, MoveFunction move) {
        if (vehicle == null || !hasPassenger(passenger)) {
            super.positionRider(passenger, move);
            return;
        }
        Vector3d at = new Vector3d();
        Quaternionf turn = new Quaternionf();
        renderPose(1F, at, turn);
        Vector3f seat = turn.transform(new Vector3f(vehicle.seat));
        move.accept(passenger, at.x + seat.x, at.y + seat.y, at.z + seat.z);
    }

    /**
     * An attack on the body: players' attacks go to the grab tool.
     */
    public boolean skipAttackInteraction(Entity source) {
        if (source instanceof Player player) Grabs.attack(this, player);
        return true;   // never taken as damage
    }

    /**
     * An explosion reached this body; see {@link #onExplosion}.
     */
    public void explode(Vec3 centre, float radius, boolean incendiary) {
        if (!(level() instanceof ServerLevel level) || body == null || radius <= 0F
                || !explosionsAffect()) return;
        breakingApart = true;
        try {
            explodeNow(level, centre, radius, incendiary);
        } finally {
            breakingApart = false;
        }
    }

    private void explodeNow(ServerLevel level, Vec3 centre, float radius, boolean incendiary) {
        double reach = radius * 2D;
        Vector3d world = new Vector3d();
        Vector3f push = new Vector3f();
        Vector3f total = new Vector3f();
        Vector3f angularImpulse = new Vector3f();
        Vector3f com = body.localCenterOfMass();
        Vector3d comWorld = localToWorld(com.x, com.y, com.z, new Vector3d());
        Vector3f lever = new Vector3f();
        IntList blown = new IntArrayList();
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            cellToWorld(cell, world);
            double distance = world.distance(centre.x, centre.y, centre.z);
            if (distance > reach) continue;
            float strength = (float) (1D - distance / reach);
            float mass = cellDensity(cell);   // massless cells take breakage only
            if (distance > 1.0E-3 && mass > 0F) {
                // Each cell is pushed away from the centre by its own mass.
                push.set((float) (world.x - centre.x), (float) (world.y - centre.y),
                        (float) (world.z - centre.z)).normalize().mul(mass * strength * 6F);
                total.add(push);
                // The push's lever about the centre of mass turns the body.
                lever.set((float) (world.x - comWorld.x), (float) (world.y - comWorld.y),
                        (float) (world.z - comWorld.z));
                angularImpulse.add(lever.cross(push, new Vector3f()));
            }
            if (blastBreaks(cell, distance, radius)
                    || (bearsLoad() && wearDown(cell, blastWear(cell, distance, radius)))) {
                blown.add(cell);
            } else if (incendiary && distance < radius && random.nextInt(3) == 0) {
                ignite(cell);
            }
        }
        if (total.lengthSquared() > 0F) {
            body.addImpulses(total, angularImpulse);
        }
        if (blown.isEmpty()) return;
        for (int i = 0; i < blown.size(); i++) {
            int cell = blown.getInt(i);
            if (random.nextFloat() >= 1F / radius) continue;
            cellToWorld(cell, world);
            BlockPos pos = BlockPos.containing(world.x, world.y, world.z);
            for (ItemStack stack : Block.getDrops(grid.state(cell), level, pos, null)) {
                spawnDrop(level, stack, world);
            }
        }
        removeCells(level, blown);
    }

    /**
     * Passes an explosion on to every body within its reach.
     */
    public static void onExplosion(ServerLevel level, Vec3 centre, float radius, boolean incendiary) {
        if (!ZarithSolids.any(level)) return;
        AABB reach = new AABB(centre, centre).inflate(radius * 2D);
        for (ZarithSolid solid : ZarithSolids.near(level, reach)) {
            if (solid instanceof BlockGroupEntity group && !group.isRemoved()) {
                group.explode(centre, radius, incendiary);
            }
        }
    }

    /**
     * Removes every cell whose world centre lies in {@code box}, with full
     * re-separation. Returns how many cells were selected.
     */
    public int carve(ServerLevel level, AABB box) {
        if (cachedBounds == null || !cachedBounds.intersects(box)) return 0;
        IntList ids = new IntArrayList();
        Vector3d at = new Vector3d();
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            cellToWorld(cell, at);
            if (at.x >= box.minX && at.x <= box.maxX && at.y >= box.minY && at.y <= box.maxY
                    && at.z >= box.minZ && at.z <= box.maxZ) {
                ids.add(cell);
            }
        }
        removeCells(level, ids);
        return ids.size();
    }

    /**
     * Removes cells, splits off whatever became disconnected and updates the
     * body.
     */
    protected void removeCells(ServerLevel level, IntList ids) {
        IntList removed = new IntArrayList();
        for (int i = 0; i < ids.size(); i++) {
            if (grid.remove(ids.getInt(i))) removed.add(ids.getInt(i));
        }
        if (removed.isEmpty()) return;
        separate(level, grid.components(), removed);
        finishRemoval(level, removed);
    }

    /**
     * Spawns every detached component (or hands it to {@link #looseComponent})
     * and frees its cells from this body. The component with the most solid
     * cells stays as this body.
     */
    protected void separate(ServerLevel level, List<IntList> components, IntList removed) {
        if (components.size() < 2) return;
        components.sort(Comparator.comparingInt(c -> -solidWeight(c)));
        for (int i = 1; i < components.size(); i++) {
            IntList piece = components.get(i);
            if (solidCount(piece) == 0 ? looseComponent(level, piece) : spawnPiece(level, piece)) {
                for (int j = 0; j < piece.size(); j++) {
                    grid.remove(piece.getInt(j));
                    removed.add(piece.getInt(j));
                }
            }
        }
    }

    /**
     * Bookkeeping after cells were removed: drops their wetness and orphaned
     * fires, syncs the removal, updates the pose data, and discards the body
     * when nothing is left or reshapes it otherwise.
     */
    protected void finishRemoval(ServerLevel level, IntList removed) {
        for (int i = 0; i < removed.size(); i++) {
            wetCells.clear(removed.getInt(i));
        }
        pruneFires();
        onCellsRemoved(level, removed);
        if (!removed.isEmpty() && bearsLoad()) structureDirty = true;   // check on the next tick
        if (!removed.isEmpty()) {
            ZarithNetwork.sendGroupRemoved(this, removed.toIntArray());
        }
        updateDerived();
        if (grid.liveCount() == 0) {
            discard();
            return;
        }
        if (grid.liveSolidCount() == 0) {   // no solids left: the next tick handles it
            return;
        }
        reshape();
    }

    /**
     * Solid (collision-bearing) cells in a component.
     */
    private int solidCount(IntList ids) {
        int n = 0;
        for (int i = 0; i < ids.size(); i++) {
            int cell = ids.getInt(i);
            if (grid.exists(cell) && grid.kind(cell).collides()) n++;
        }
        return n;
    }

    /**
     * Ordering weight: solid cells count far more than other cells.
     */
    private int solidWeight(IntList ids) {
        return solidCount(ids) * 4096 + ids.size();
    }

    /**
     * Spawns a new body from these cells at their current pose. Returns false
     * when no piece can be created; the caller then keeps the cells.
     */
    protected boolean spawnPiece(ServerLevel level, IntList ids) {
        BlockGroupEntity piece = newPiece(level);
        if (piece == null) return false;   // no piece: keep the cells
        blockEntities.flush(ids);
        piece.setup(grid.subset(ids), origin, rotation, new Vector3f(linear), new Vector3f(angular));
        if (breakingApart && debrisMaxBlocks > 0 && ids.size() <= debrisMaxBlocks) piece.debris = true;
        // Fragments slide on low friction for a moment.
        if (breakingApart) piece.slipTicks = SLIP_TICKS;
        // Pieces keep the fires touching them.
        if (!fires.isEmpty()) piece.catchFires(fires);
        onPieceSpawned(piece);
        level.addFreshEntity(piece);
        return true;
    }

    /**
     * Breaks cells into block particles and, optionally, drops their items.
     */
    protected void burst(ServerLevel level, IntList ids, boolean drops) {
        Vector3d world = new Vector3d();
        int shown = 0;
        for (int i = 0; i < ids.size(); i++) {
            int cell = ids.getInt(i);
            if (!grid.isLive(cell)) continue;
            cellToWorld(cell, world);
            if (shown++ < MAX_BURST_PARTICLES) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, grid.state(cell)),
                        world.x, world.y, world.z, 8, 0.3, 0.3, 0.3, 0.05);
            }
            if (drops && !onFire(cell)) {   // burning cells drop nothing
                BlockPos pos = BlockPos.containing(world.x, world.y, world.z);   // representative position for the loot API
                for (ItemStack stack : Block.getDrops(grid.state(cell), level, pos, null)) {
                    spawnDrop(level, stack, world);
                }
            }
        }
    }

    /**
     * Drops the items of every cell.
     */
    protected void dropEverything(ServerLevel level) {
        Vector3d world = new Vector3d();
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            cellToWorld(cell, world);
            BlockPos pos = BlockPos.containing(world.x, world.y, world.z);
            for (ItemStack stack : Block.getDrops(grid.state(cell), level, pos, null)) {
                spawnDrop(level, stack, world);
            }
        }
    }

    /**
     * Spawns one item entity with a small random toss.
     */
    protected void spawnDrop(ServerLevel level, ItemStack stack, Vector3d at) {
        if (stack.isEmpty()) return;
        ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, stack,
                (random.nextDouble() - 0.5) * 0.1, 0.15, (random.nextDouble() - 0.5) * 0.1);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    // ---- Stuck arrows -------------------------------------------------------------

    /**
     * The body an arrow's tip sits in, or null.
     */
    public static BlockGroupEntity stuckIn(Entity arrow) {
        Vector3f heading = ArrowPins.heading(arrow);
        Vec3 tip = arrow.position().add(heading.x * 0.15, heading.y * 0.15, heading.z * 0.15);
        AABB at = new AABB(tip, tip).inflate(0.05);
        for (ZarithSolid solid : ZarithSolids.near(arrow.level(), at)) {
            if (solid instanceof BlockGroupEntity group && !group.isRemoved() && group.overlaps(at)) {
                return group;
            }
        }
        return null;
    }

    public void attachArrow(AbstractArrow arrow) {
        arrows.attach(this, arrow, origin, rotation);
    }

    private Vec3 arrowMotion(Vector3f local) {
        if (body == null) return Vec3.ZERO;
        Vector3f v = pointVelocity(local.x, local.y, local.z,
                linear, angular, rotation, new Vector3f());
        return new Vec3(v.x / 20D, v.y / 20D, v.z / 20D);
    }

    @Override
    public void remove(RemovalReason reason) {
        // A destroyed body drops its joints and releases its stuck arrows.
        if (!level().isClientSide() && reason.shouldDestroy() && (!joints.isEmpty() || body != null)) {
            joints.clear(body);
        }
        if (level() instanceof ServerLevel level && reason.shouldDestroy() && !arrows.isEmpty()) {
            arrows.releaseAll(level, this, this::arrowMotion);
        }
        super.remove(reason);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        ZarithNetwork.sendGroupSpawn(player, this);
        blockEntities.sendAll(player);
        arrows.sendAll(player, this);
    }

    public void writeSpawnData(FriendlyByteBuf buf) {
        grid.write(buf);
        buf.writeDouble(origin.x);
        buf.writeDouble(origin.y);
        buf.writeDouble(origin.z);
        buf.writeFloat(rotation.x);
        buf.writeFloat(rotation.y);
        buf.writeFloat(rotation.z);
        buf.writeFloat(rotation.w);
        buf.writeBoolean(solid);
        softSolid = softBlocksEntities();
        buf.writeBoolean(softSolid);
        buf.writeLongArray(fires.keySet().toLongArray());
        buf.writeBoolean(vehicle != null);
        if (vehicle != null) vehicle.writeSpawn(buf);
    }

    /**
     * Client spawn: takes the transmitted pose as is and starts a fresh
     * snapshot timeline.
     */
    public void readSpawnData(FriendlyByteBuf buf) {
        grid = BlockGrid.read(buf);
        origin.set(buf.readDouble(), buf.readDouble(), buf.readDouble());
        rotation.set(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
        solid = buf.readBoolean();
        softSolid = buf.readBoolean();
        clientSetFires(buf.readLongArray());
        vehicle = buf.readBoolean() ? GroupVehicle.readSpawn(buf) : null;
        prevOrigin.set(origin);
        prevRotation.set(rotation);
        snapshots.clear();   // the arriving stream starts a fresh timeline
        clockSet = false;
        collidersVersion = -1;
        updateDerived();
    }

    /**
     * Vanilla picking, pushing and collision are all off; the body handles
     * its own.
     */
    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    /**
     * Blocks the entity touches don't trigger.
     */
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    /**
     * No entity fire animation; fires are drawn per spot.
     */
    public boolean displayFireAnimation() {
        return false;
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE_ENTITY;
    }

    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    /**
     * Render distance from the body's size, at least that of a 4-block body.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = Math.max(getBoundingBox().getSize(), 4.0) * 64.0 * getViewScale();
        return distance < size * size;
    }

    /**
     * The key this body's data is saved under.
     */
    protected String saveKey() {
        return "zarith";
    }

    protected void readAdditionalSaveData(ValueInput input) {
        readGroup(input.read(saveKey(), CompoundTag.CODEC).orElseGet(CompoundTag::new));
    }

    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        writeGroup(tag);
        output.store(saveKey(), CompoundTag.CODEC, tag);
    }

    // Restores the grid, pose and session state.
    protected void readGroup(CompoundTag tag) {
        grid = BlockGrid.load(tag.getCompoundOrEmpty("Blocks"), level());
        ListTag o = tag.getListOrEmpty("Origin");
        if (o.size() == 3) {
            origin.set(o.getDoubleOr(0, 0), o.getDoubleOr(1, 0), o.getDoubleOr(2, 0));
        }
        ListTag r = tag.getListOrEmpty("Rotation");
        if (r.size() == 4) {
            rotation.set(r.getFloatOr(0, 0), r.getFloatOr(1, 0), r.getFloatOr(2, 0), r.getFloatOr(3, 1))
                    .normalize();
        }
        restingTicks = tag.getIntOr("RestingTicks", 0);
        tickCount = tag.getIntOr("Age", 0);
        // A body saved asleep is created asleep.
        loadAsleep = tag.getBooleanOr("Asleep", false);
        readVector(tag, "Velocity", pendingLinear);
        readVector(tag, "Spin", pendingAngular);
        fires.clear();
        long[] spots = tag.getLongArray("Fires").orElse(new long[0]);
        int[] ages = tag.getIntArray("FireAges").orElse(new int[0]);
        for (int i = 0; i < spots.length; i++) {
            // Missing ages start at 0.
            fires.put(spots[i], i < ages.length ? ages[i] : 0);
        }
        arrows.load(tag.getIntArray("StuckArrows").orElse(new int[0]));
        joints.load(tag.getListOrEmpty("Joints"));
        vehicle = tag.contains("Vehicle") ? GroupVehicle.load(tag.getCompoundOrEmpty("Vehicle")) : null;
        prevOrigin.set(origin);
        prevRotation.set(rotation);
        collidersVersion = -1;
        updateDerived();
        setGlowingTag(false); // never keep a saved glow
    }

    /**
     * Writes the grid, pose and session state.
     */
    protected void writeGroup(CompoundTag tag) {
        blockEntities.flush();
        tag.put("Blocks", grid.save());
        ListTag o = new ListTag();
        o.add(DoubleTag.valueOf(origin.x));
        o.add(DoubleTag.valueOf(origin.y));
        o.add(DoubleTag.valueOf(origin.z));
        tag.put("Origin", o);
        ListTag r = new ListTag();
        r.add(FloatTag.valueOf(rotation.x));
        r.add(FloatTag.valueOf(rotation.y));
        r.add(FloatTag.valueOf(rotation.z));
        r.add(FloatTag.valueOf(rotation.w));
        tag.put("Rotation", r);
        tag.putInt("RestingTicks", restingTicks);
        tag.putInt("Age", tickCount);
        tag.putBoolean("Asleep", body == null ? loadAsleep : !body.isActive());
        if (body != null && !body.isDestroyed()) { // carry linear + angular momentum
            body.linearVelocity(linear);
            body.angularVelocity(angular);
        }
        writeVector(tag, "Velocity", body != null ? linear : pendingLinear);
        writeVector(tag, "Spin", body != null ? angular : pendingAngular);
        if (!fires.isEmpty()) {
            long[] spots = new long[fires.size()];
            int[] ages = new int[fires.size()];
            int i = 0;
            for (Long2IntMap.Entry entry : fires.long2IntEntrySet()) {
                spots[i] = entry.getLongKey();
                ages[i++] = entry.getIntValue();
            }
            tag.putLongArray("Fires", spots);
            tag.putIntArray("FireAges", ages);
        }
        if (!arrows.isEmpty()) tag.putIntArray("StuckArrows", arrows.save());
        if (!joints.isEmpty()) tag.put("Joints", joints.save());
        if (vehicle != null) tag.put("Vehicle", vehicle.save());
    }

    protected static void writeVector(CompoundTag tag, String key, Vector3f v) {
        ListTag list = new ListTag();
        list.add(FloatTag.valueOf(v.x));
        list.add(FloatTag.valueOf(v.y));
        list.add(FloatTag.valueOf(v.z));
        tag.put(key, list);
    }

    protected static void readVector(CompoundTag tag, String key, Vector3f out) {
        ListTag list = tag.getListOrEmpty(key);
        if (list.size() == 3) {
            out.set(list.getFloatOr(0, 0), list.getFloatOr(1, 0), list.getFloatOr(2, 0));
        }
    }
}
