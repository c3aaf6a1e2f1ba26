/*
 * Connects the shared mod code to Forge at load time by running shared init, registering the
 * physics block entity type through a deferred register, and opening one network channel that
 * carries every shared byte payload inside a single packet type. The constructor gives
 * ZarithNetwork its senders for one player and for all players tracking an entity, then routes
 * server level ticks, level unloads and server shutdown to LevelPhysics. On the client
 * distribution it also calls ZarithForgeClient, which reuses CHANNEL and Packet from here.
 */
package com.brarira.zarith.forge;

import com.brarira.zarith.Zarith;
import com.brarira.zarith.ZarithEntities;
import com.brarira.zarith.command.ZarithCommands;
import com.brarira.zarith.entity.PhysicsBlockEntity;
import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.physics.LevelPhysics;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Forge entry point: shared init, entity + network registration, events. */
@Mod("zarith")
public final class ZarithForge {

    /**
     * Version string for the channel; both acceptors compare the remote side's version to it with
     * equals, so a peer reporting "2" against this "1" is refused.
     */
    private static final String PROTOCOL = "1";

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "zarith");
    /**
     * Holds no value until ENTITIES is attached to the mod bus in the constructor and the registry
     * event fires, so it is handed to ZarithEntities rather than read here.
     */
    private static final RegistryObject<EntityType<PhysicsBlockEntity>> PHYSICS_BLOCK = ENTITIES
            .register(ZarithEntities.PHYSICS_BLOCK_ID.getPath(), ZarithEntities::createPhysicsBlockType);

    // A SimpleChannel routes by packet type, so we wrap the common byte[] payload in one packet class.
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ZarithNetwork.CHANNEL, () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /**
     * Single message type for the channel; direction is inferred from the sender, not from a
     * separate packet class.
     */
    record Packet(byte[] data) {
        void write(FriendlyByteBuf buf) {
            buf.writeByteArray(data);
        }

        /**
         * Reads the length-prefixed array that write produced, so both sides must agree on this
         * one field.
         */
        static Packet read(FriendlyByteBuf buf) {
            return new Packet(buf.readByteArray());
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            // Taken on the network thread; it is non-null only when a client sent this to the
            // server, and null on the client, which decides the branch below.
            ServerPlayer sender = context.getSender();
            // Runs on the main game thread, not the network thread, so the handlers can touch
            // level and player state.
            context.enqueueWork(() -> {
                if (sender != null) {
                    ZarithNetwork.onServer(sender, data);
                } else {
                    ZarithNetwork.onClient(data);
                }
            });
            // Flags the packet as handled even though the work is only queued.
            context.setPacketHandled(true);
        }
    }

    public ZarithForge() {
        Zarith.init(FMLPaths.GAMEDIR.get());

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Must run during construction, before the registry event, or PHYSICS_BLOCK would never be
        // filled.
        ENTITIES.register(modBus);
        ZarithEntities.bind(PHYSICS_BLOCK);

        // Discriminator 0 is the only one used, so every payload shares this codec.
        CHANNEL.registerMessage(0, Packet.class, Packet::write, Packet::read, Packet::handle);
        ZarithNetwork.setServerSender(
                (player, data) -> CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Packet(data)));
        // Reaches every player currently tracking the given entity.
        ZarithNetwork.setTrackingSender(
                (entity, data) -> CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), new Packet(data)));

        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        forgeBus.addListener(EventPriority.NORMAL, false, RegisterCommandsEvent.class,
                event -> ZarithCommands.register(event.getDispatcher(), event.getBuildContext()));
        forgeBus.addListener(EventPriority.NORMAL, false, TickEvent.LevelTickEvent.class, event -> {
            // Limits physics to the END phase of server levels, so it steps once per tick and
            // never on client levels.
            if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) {
                LevelPhysics.tick(level);
            }
        });
        forgeBus.addListener(EventPriority.NORMAL, false, LevelEvent.Unload.class, event -> {
            if (event.getLevel() instanceof ServerLevel level) {
                LevelPhysics.onLevelUnload(level);
            }
        });
        forgeBus.addListener(EventPriority.NORMAL, false, ServerStoppedEvent.class,
                event -> LevelPhysics.onServerStopped());

        // Keeps client-only classes from being loaded on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ZarithForgeClient.init(modBus);
        }
    }
}
