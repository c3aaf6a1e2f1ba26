/*
 * Connects the Zarith core to Fabric on the common/server side. It initializes the core and
 * registers the physics-block entity type, then publishes that type through ZarithEntities. It
 * registers one payload type for both directions and plugs Fabric's send and receive calls into
 * ZarithNetwork, so the core never touches Fabric networking directly. Finally it registers the
 * commands and the physics tick, unload and shutdown hooks.
 */
package com.brarira.zarith.fabric;

import com.brarira.zarith.Zarith;
import com.brarira.zarith.ZarithEntities;
import com.brarira.zarith.command.ZarithCommands;
import com.brarira.zarith.entity.PhysicsBlockEntity;
import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.network.ZarithPayload;
import com.brarira.zarith.physics.LevelPhysics;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

public final class ZarithFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // The core is initialized before anything else is registered, using the game directory the
        // loader reports.
        Zarith.init(FabricLoader.getInstance().getGameDir());

        // Register the entity type and make it available through ZarithEntities.
        EntityType<PhysicsBlockEntity> physicsBlock = Registry.register(
                BuiltInRegistries.ENTITY_TYPE,
                ZarithEntities.PHYSICS_BLOCK_ID,
                ZarithEntities.createPhysicsBlockType());
        // The supplier returns the instance that was actually registered, and the client
        // initializer later reads it through ZarithEntities.physicsBlock().
        ZarithEntities.bind(() -> physicsBlock);

        // The same type and codec are registered for both directions because one payload class
        // carries raw data both ways.
        PayloadTypeRegistry.serverboundPlay().register(ZarithPayload.TYPE, ZarithPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ZarithPayload.TYPE, ZarithPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(ZarithPayload.TYPE,
                (payload, context) -> ZarithNetwork.onServer(context.player(), payload.data()));
        ZarithNetwork.setServerSender((player, data) -> ServerPlayNetworking.send(player, new ZarithPayload(data)));
        // Each player tracking the entity gets its own payload, and if nobody tracks it nothing is
        // sent.
        ZarithNetwork.setTrackingSender((entity, data) -> {
            for (ServerPlayer player : PlayerLookup.tracking(entity)) {
                ServerPlayNetworking.send(player, new ZarithPayload(data));
            }
        });

        CommandRegistrationCallback.EVENT.register(
                (dispatcher, context, selection) -> ZarithCommands.register(dispatcher, context));

        // End-of-tick physics stepping and world-exit cleanup.
        ServerTickEvents.END_LEVEL_TICK.register(LevelPhysics::tick);
        // Unload is handled per level, while the stop hook runs once per server.
        ServerLevelEvents.UNLOAD.register((server, level) -> LevelPhysics.onLevelUnload(level));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LevelPhysics.onServerStopped());
    }
}
