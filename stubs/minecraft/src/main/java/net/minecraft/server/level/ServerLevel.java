// Stand-in for Minecraft's ServerLevel: the server's level, with its players. Each tick advances the
// clock, runs due block ticks and block entity tickers, then ticks every entity (passengers through
// their vehicles). Every player sees every entity.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DamageSources damageSources = new DamageSources();

    public ServerLevel(MinecraftServer server) {
        super(false, server.registryAccess());
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    /** Whether fire may spread at pos (the fire tick rule is on). */
    public boolean canSpreadFireAround(BlockPos pos) {
        // Ignores pos and always allows spreading, while Minecraft reads the fire tick game rule.
        return true;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    /** Adds an entity; every player starts seeing it. False if it was already removed. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        addEntity(entity);
        for (ServerPlayer player : List.copyOf(players)) entity.startSeenByPlayer(player);
        return true;
    }

    /** Adds a joining player, who starts seeing every entity (the others see it). */
    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        addFreshEntity(player);
        for (Entity entity : getAllEntities()) {
            if (entity != player) entity.startSeenByPlayer(player);
        }
    }

    @Override
    protected void onEntityRemoved(Entity entity) {
        players.remove(entity);
        for (ServerPlayer player : List.copyOf(players)) entity.stopSeenByPlayer(player);
    }

    public void tick() {
        gameTime++;
        getBlockTicks().tick(gameTime, (pos, block) -> {
            BlockState state = getBlockState(pos);
            if (state.is(block)) state.tick(this, pos, random);
        });
        for (BlockEntity be : blockEntities()) {
            if (!be.isRemoved()) tickBlockEntity(be, be.getType());
        }
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            entity.setOldPosAndRot();
            entity.tickCount++;
            entity.tick();
            tickPassengers(entity);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(BlockEntity be, BlockEntityType<T> type) {
        BlockEntityTicker<T> ticker = be.getBlockState().getTicker(this, type);
        if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), (T) be);
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : vehicle.getPassengers()) {
            if (passenger.isRemoved() || passenger.getVehicle() != vehicle) continue;
            passenger.setOldPosAndRot();
            passenger.tickCount++;
            passenger.rideTick();
            tickPassengers(passenger);
        }
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        effects.accept(String.format("particle %s %.2f %.2f %.2f x%d", BuiltInRegistries.PARTICLE_TYPE.getKey(
                particle.getType()), x, y, z, count));
        // Returns count, while Minecraft returns how many players the particles were sent to.
        return count;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Goes to everyone as one log line, with player, overrideLimiter and alwaysShow ignored,
        // while Minecraft sends only to that player and only within range.
        sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
        // Always true here, while Minecraft gives false when the player is too far away.
        return true;
    }

    public ServerExplosion explode(Entity source, double x, double y, double z, float radius, boolean fire) {
        ServerExplosion explosion = new ServerExplosion(this, source, new Vec3(x, y, z), radius, fire);
        explosion.explode();
        return explosion;
    }
}
