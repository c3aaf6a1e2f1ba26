/*
 * Bootstraps the mod on NeoForge. It initialises the shared core with the game directory,
 * registers the physics block entity type through a deferred register, and routes one
 * bidirectional payload into the shared network decoder on each side. It then installs the
 * platform senders that the network code calls and registers commands. Server-level ticks, level
 * unloads and server shutdown are forwarded to the level physics. Client-only wiring is delegated
 * last, and only on the client distribution.
 */
package com.brarira.zarith.neoforge;

import com.brarira.zarith.Zarith;
import com.brarira.zarith.ZarithEntities;
import com.brarira.zarith.command.ZarithCommands;
import com.brarira.zarith.entity.PhysicsBlockEntity;
import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.network.ZarithPayload;
import com.brarira.zarith.physics.LevelPhysics;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("zarith")
public final class ZarithNeoForge {

    /**
     * Entity types under the mod namespace; the entries only take effect once this register is
     * attached to the mod bus in the constructor.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "zarith");
    /**
     * The path comes from the shared id, so both sides name the same type, and the shared factory
     * builds the type when the registry fires.
     */
    private static final DeferredHolder<EntityType<?>, EntityType<PhysicsBlockEntity>> PHYSICS_BLOCK =
            ENTITIES.register(ZarithEntities.PHYSICS_BLOCK_ID.getPath(), ZarithEntities::createPhysicsBlockType);

    public ZarithNeoForge(IEventBus modBus, Dist dist) {
        // Shared initialisation runs before any registration below.
        Zarith.init(FMLPaths.GAMEDIR.get());
        ENTITIES.register(modBus);
        // Hands the holder to the shared entity class; the client renderer registration later
        // reads the type back through physicsBlock().
        ZarithEntities.bind(PHYSICS_BLOCK);

        // A single payload type carries every message in both directions; each handler only
        // unwraps the byte array and passes it to the shared decoder.
        modBus.addListener((RegisterPayloadHandlersEvent event) ->
                event.registrar("1").playBidirectional(
                ZarithPayload.TYPE,
                ZarithPayload.CODEC,
                (payload, context) -> {
                    Player sender = context.player();
                    // Server-bound data is decoded only when the context's player is a server
                    // player; otherwise the payload is dropped.
                    if (sender instanceof ServerPlayer player) {
                        ZarithNetwork.onServer(player, payload.data());
                    }
                },
                (payload, context) -> ZarithNetwork.onClient(payload.data())
        ));
        // Until these are set, the network class keeps no-op senders, so any message built earlier
        // is discarded.
        ZarithNetwork.setServerSender((player, data) ->
                PacketDistributor.sendToPlayer(player, new ZarithPayload(data)));
        ZarithNetwork.setTrackingSender((entity, data) ->
                PacketDistributor.sendToPlayersTrackingEntity(entity, new ZarithPayload(data)));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                ZarithCommands.register(event.getDispatcher(), event.getBuildContext()));

        // Physics steps once per level at the start of each tick, and only for server levels;
        // client levels are skipped.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Pre event) -> {
            if (event.getLevel() instanceof ServerLevel level) LevelPhysics.tick(level);
        });
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() instanceof ServerLevel level) LevelPhysics.onLevelUnload(level);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> LevelPhysics.onServerStopped());

        // Client registrations live in a separate class that is only touched on the client
        // distribution.
        if (dist.isClient()) ZarithNeoForgeClient.init(modBus);
    }
}
