// Stand-in for Minecraft's Entity: id, UUID, type, position, rotation, bounding box, motion, passengers,
// synced data, removal, saving, and movement that collides with the level's blocks (and step-up).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.Identifier;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final Codec<double[]> DOUBLES = Codec.of(values -> {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }, tag -> {
        if (!(tag instanceof ListTag list)) return Optional.empty();
        double[] out = new double[list.size()];
        for (int i = 0; i < out.length; i++) {
            if (!(list.get(i) instanceof NumericTag n)) return Optional.empty();
            out[i] = n.box().doubleValue();
        }
        return Optional.of(out);
    });
    private static final Codec<UUID> UUID_CODEC = Codec.of(u -> new IntArrayTag(UUIDUtil.uuidToIntArray(u)),
            tag -> tag instanceof IntArrayTag a && a.value().length == 4
                    ? Optional.of(UUIDUtil.uuidFromIntArray(a.value())) : Optional.empty());

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    public boolean blocksBuilding;
    public int tickCount;
    public double fallDistance;
    private int remainingFireTicks;
    private boolean shiftKeyDown;
    private List<Entity> passengers = List.of();
    private Entity vehicle;
    private RemovalReason removalReason;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    // ---- identity and place

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevelCallback(EntityInLevelCallback callback) {
        levelCallback = callback;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = makeBoundingBox(position);
        levelCallback.onMove();
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void setOldPosAndRot() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Mth.clamp(xRot % 360, -90, 90);
    }

    /** The unit vector the entity looks along (yaw 0 looks south, +z; pitch 90 looks down). */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public float getEyeHeight() {
        return type.eyeHeight();
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    /** The eye position between the last tick's (0) and this one's (1). */
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + getEyeHeight(),
                Mth.lerp(partialTick, zo, getZ()));
    }

    /**
     * Ignores partialTick and uses the current rotation; Minecraft interpolates pitch and yaw from
     * the previous tick's values.
     */
    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public static double getViewScale() {
        return 1.0;
    }

    // ---- box and motion

    protected AABB makeBoundingBox(Vec3 pos) {
        double half = type.width() / 2;
        return new AABB(pos.x - half, pos.y, pos.z - half, pos.x + half, pos.y + type.height(), pos.z + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return type.width();
    }

    public float getBbHeight() {
        return type.height();
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 motion) {
        setDeltaMovement(deltaMovement.add(motion));
    }

    /** A shove, as from a collision or an explosion. */
    public void push(double x, double y, double z) {
        addDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public float maxUpStep() {
        return 0;
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    /**
     * Always false in this stub; Minecraft reads a synced no-gravity flag that can be set per
     * entity.
     */
    public boolean isNoGravity() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    /** The glowing outline: nothing draws it in the stand-in. */
    public void setGlowingTag(boolean glowing) {
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return false;
    }

    /** Struck by lightning: set alight and hurt. */
    public void thunderHit(ServerLevel level, LightningBolt bolt) {
        igniteForSeconds(8);
        hurtServer(level, level.damageSources().lightningBolt(), 5);
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.NORMAL;
    }

    /**
     * Counts any block inside the slightly shrunk box that holds the fluid, whatever its height;
     * Minecraft's isInWater and isInLava return flags set during ticking from fluid surface
     * heights.
     */
    private boolean inFluid(TagKey<Fluid> fluid) {
        AABB box = bb.deflate(0.001);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (level.getFluidState(pos).is(fluid)) return true;
        }
        return false;
    }

    public boolean isInWater() {
        return inFluid(FluidTags.WATER);
    }

    public boolean isInLava() {
        return inFluid(FluidTags.LAVA);
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        if (!fireImmune()) remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20));
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 && !fireImmune();
    }

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // Fire-immune entities lose one fire tick per tick here; Minecraft takes four per tick
        // from them.
        if (remainingFireTicks > 0) {
            if (isInWater() || level.isRainingAt(blockPosition)) {
                remainingFireTicks = 0;
            } else {
                if (remainingFireTicks % 20 == 0 && !fireImmune() && level instanceof ServerLevel server) {
                    hurtServer(server, server.damageSources().onFire(), 1);
                }
                remainingFireTicks--;
            }
        }
        if (isInLava()) igniteForSeconds(15);
    }

    /** Moves by movement, stopped by the level's block shapes (stepping up to maxUpStep on the ground). */
    public void move(MoverType mover, Vec3 movement) {
        // Unlike Minecraft's move, this only collides and updates the collision flags and fall
        // distance: no fall damage, block speed factor or effects from blocks stepped on.
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        Vec3 moved = collide(movement);
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        boolean xHit = Math.abs(movement.x - moved.x) > 1.0E-5, zHit = Math.abs(movement.z - moved.z) > 1.0E-5;
        horizontalCollision = xHit || zHit;
        verticalCollision = movement.y != moved.y;
        onGround = verticalCollision && movement.y < 0;
        if (onGround) {
            resetFallDistance();
        } else if (moved.y < 0) {
            fallDistance -= moved.y;
        }
        Vec3 v = deltaMovement;
        setDeltaMovement(xHit ? 0 : v.x, verticalCollision ? 0 : v.y, zHit ? 0 : v.z);
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        List<VoxelShape> entities = level.getEntityCollisions(this, box.expandTowards(movement));
        Vec3 moved = movement.lengthSqr() == 0 ? movement : collideBoundingBox(this, movement, box, level, entities);
        boolean blockedSideways = movement.x != moved.x || movement.z != moved.z;
        boolean landing = movement.y != moved.y && movement.y < 0;
        if (maxUpStep() > 0 && (onGround || landing) && blockedSideways) {
            Vec3 up = collideBoundingBox(this, new Vec3(movement.x, maxUpStep(), movement.z), box, level, entities);
            Vec3 down = collideBoundingBox(this, new Vec3(0, Math.min(0, movement.y) - up.y, 0), box.move(up),
                    level, entities);
            Vec3 stepped = up.add(down);
            if (stepped.horizontalDistanceSqr() > moved.horizontalDistanceSqr()) return stepped;
        }
        return moved;
    }

    /** The part of movement the box can make before it meets the level's block shapes or the given shapes. */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        // Unlike Minecraft, no world border shape is added to the colliders.
        List<VoxelShape> all = new ArrayList<>(shapes);
        for (VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(movement))) all.add(shape);
        double x = movement.x, y = movement.y, z = movement.z;
        if (y != 0) {
            y = Shapes.collide(Direction.Axis.Y, box, all, y);
            box = box.move(0, y, 0);
        }
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0) {
            z = Shapes.collide(Direction.Axis.Z, box, all, z);
            box = box.move(0, 0, z);
        }
        if (x != 0) {
            x = Shapes.collide(Direction.Axis.X, box, all, x);
            box = box.move(x, 0, 0);
        }
        if (!zFirst && z != 0) z = Shapes.collide(Direction.Axis.Z, box, all, z);
        return new Vec3(x, y, z);
    }

    // ---- riding

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        for (Entity v = vehicle; v != null; v = v.vehicle) {
            if (v == this) return false;
        }
        if (vehicle == this.vehicle || !force && !vehicle.canAddPassenger(this)) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers = append(vehicle.passengers, this);
        return true;
    }

    private static List<Entity> append(List<Entity> list, Entity entity) {
        List<Entity> out = new ArrayList<>(list);
        out.add(entity);
        return List.copyOf(out);
    }

    public void stopRiding() {
        if (vehicle == null) return;
        Entity old = vehicle;
        vehicle = null;
        List<Entity> rest = new ArrayList<>(old.passengers);
        rest.remove(this);
        old.passengers = List.copyOf(rest);
    }

    public void ejectPassengers() {
        for (Entity passenger : passengers) passenger.stopRiding();
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    /** A passenger's tick: it ticks, then its vehicle places it. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    public final void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction move) {
        if (hasPassenger(passenger)) move.accept(passenger, getX(), getY() + getBbHeight(), getZ());
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    // ---- interaction and removal

    /** A player's right-click on this entity at location (relative to its position). */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    /** A left-click: true when the attack is taken here and deals no damage. */
    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (reason.shouldDestroy()) stopRiding();
        ejectPassengers();
        levelCallback.onRemove(reason);
        levelCallback = EntityInLevelCallback.NULL;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public enum RemovalReason {
        /**
         * Minecraft also has UNLOADED_WITH_PLAYER (neither destroyed nor saved), which this stub
         * lacks.
         */
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    // ---- saving

    /** Writes the type id and the rest; false (nothing written) for an unregistered type, a passenger or a removed entity. */
    public boolean save(ValueOutput output) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null || isPassenger() || removalReason != null && !removalReason.shouldSave()) return false;
        output.putString("id", id.toString());
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(ValueOutput output) {
        // Writes only Pos, Motion, Rotation, UUID and the subclass data; Minecraft also saves fire
        // ticks, fall distance, on-ground state, passengers and more.
        output.store("Pos", DOUBLES, new double[]{getX(), getY(), getZ()});
        output.store("Motion", DOUBLES, new double[]{deltaMovement.x, deltaMovement.y, deltaMovement.z});
        // Stored as doubles here; Minecraft writes the two angles as floats.
        output.store("Rotation", DOUBLES, new double[]{yRot, xRot});
        output.store("UUID", UUID_CODEC, uuid);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        input.read("Pos", DOUBLES).filter(p -> p.length == 3).ifPresent(p -> setPos(p[0], p[1], p[2]));
        // Loaded as saved; Minecraft zeroes any motion component whose size is above 10.
        input.read("Motion", DOUBLES).filter(m -> m.length == 3).ifPresent(m -> setDeltaMovement(m[0], m[1], m[2]));
        input.read("Rotation", DOUBLES).filter(r -> r.length == 2).ifPresent(r -> {
            setYRot((float) r[0]);
            setXRot((float) r[1]);
        });
        input.read("UUID", UUID_CODEC).ifPresent(this::setUUID);
        setOldPosAndRot();
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + BuiltInRegistries.ENTITY_TYPE.getKey(type) + "'/" + id
                + ", x=" + String.format("%.2f, y=%.2f, z=%.2f", getX(), getY(), getZ()) + "]";
    }
}
