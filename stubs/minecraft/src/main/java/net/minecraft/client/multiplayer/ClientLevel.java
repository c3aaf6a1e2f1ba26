// Stand-in for Minecraft's client level: a client-side Level (the same flat terrain, entities by id)
// holding the entities a host mirrors from the server; its particles and sounds go to the effect sink.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientLevel extends Level {
    private final List<Player> players = new ArrayList<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private float rainLevel;

    public ClientLevel(RegistryAccess registryAccess) {
        super(true, registryAccess);
    }

    @Override
    public List<Player> players() {
        return players;
    }

    /** Takes in an entity the server sent, with its id and UUID. */
    @Override
    public void addEntity(Entity entity) {
        super.addEntity(entity);
        if (entity instanceof Player player) players.add(player);
    }

    @Override
    protected void onEntityRemoved(Entity entity) {
        players.remove(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /** One client tick: the clock, then every entity that rides nothing, its passengers after it. */
    public void tickEntities() {
        gameTime++;
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved() && !entity.isPassenger()) tick(entity, false);
        }
    }

    private void tick(Entity entity, boolean riding) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        if (riding) entity.rideTick(); else entity.tick();
        for (Entity passenger : entity.getPassengers()) {
            if (!passenger.isRemoved() && passenger.getVehicle() == entity) tick(passenger, true);
        }
    }

    public CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /**
     * Every position is plains in this stub, whereas Minecraft looks up the biome actually stored
     * at that position.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return Holder.direct(Biome.PLAINS);
    }

    /**
     * Fixed at 63 here; in Minecraft the client level takes its sea level from the dimension the
     * server sends.
     */
    public int getSeaLevel() {
        return 63;
    }

    /**
     * The partial tick is ignored in this stub, whereas Minecraft blends the previous and current
     * rain level by it.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public void setRainLevel(float level) {
        rainLevel = level;
        raining = level > 0;
    }

    /** Sections are not meshed in the stand-in: nothing to rebuild. */
    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /**
     * No particle is spawned here: a line naming its type and position goes to the effect sink
     * instead.
     */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        effects.accept(String.format("particle %s %.2f %.2f %.2f",
                BuiltInRegistries.PARTICLE_TYPE.getKey(particle.getType()), x, y, z));
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
            double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
    }
}
