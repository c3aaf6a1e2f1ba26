// Part of the host example that stands in for the game's launcher: starts the mod the way one loader
// does (from its metadata) and fires that loader's events for the mod.
package com.brarira.zarith.host;

import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.network.ZarithPayload;
import com.mojang.brigadier.CommandDispatcher;
import io.netty.buffer.Unpooled;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public abstract class Loader {
    private static Loader started;
    public final String name;
    /** Whether the loader's client start runs too: the agent's side is CLIENT, and the host runs its integrated client. */
    public final boolean client = "CLIENT".equals(System.getProperty("zarith.side"));
    /** Entity renderer providers by type, as the client start registered them. */
    final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();

    private Loader(String name) {
        this.name = name;
    }

    /**
     * Starts the mod through the named loader (fabric, neoforge or forge), once per JVM: each start
     * registers the mod's entity type, which the registry takes only once.
     */
    public static synchronized Loader start(String name, Path gameDir) throws Exception {
        if (started != null) {
            if (started.name.equals(name)) return started;
            throw new IllegalStateException("The " + started.name + " start already ran in this JVM");
        }
        Loader loader = switch (name) {
            case "fabric" -> new Fabric();
            case "neoforge" -> new NeoForgeLoader();
            case "forge" -> new Forge();
            default -> throw new IllegalArgumentException("Unknown loader '" + name + "': fabric, neoforge or forge");
        };
        loader.start(gameDir);
        return started = loader;
    }

    abstract void start(Path gameDir) throws Exception;

    abstract void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    void beforeLevelTick(ServerLevel level) {}

    void afterLevelTick(ServerLevel level) {}

    abstract void unload(MinecraftServer server, ServerLevel level);

    abstract void stopped(MinecraftServer server);

    /** Where payloads to a player's client go. */
    abstract void toClient(BiConsumer<ServerPlayer, byte[]> sink);

    /** Delivers a message of the mod's protocol from the player's client, wrapped as this loader carries it. */
    abstract void fromClient(ServerPlayer player, byte[] data);

    /** Joins the client's end of the wire: what the client sends reaches the player's server handler. */
    abstract void clientSends(ServerPlayer player);

    /** Hands bytes the server sent to the client's receiver. */
    abstract void clientReceives(Player local, byte[] data);

    private static final class Fabric extends Loader {
        Fabric() {
            super("fabric");
        }

        @Override
        void start(Path gameDir) throws Exception {
            FabricLoader.gameDir = gameDir;
            for (var entry : ModFiles.json("fabric.mod.json").getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitialize();
            }
            if (!client) return;
            for (var entry : ModFiles.json("fabric.mod.json").getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitializeClient();
            }
            renderers.putAll(EntityRendererRegistry.RENDERERS);
        }

        /**
         * Only END_LEVEL_TICK fires here; in the game, Fabric also fires START_LEVEL_TICK before
         * each level tick, which this host never invokes, so a mod's start-of-tick listeners never
         * run.
         */
        @Override
        void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            // The selection passed is always DEDICATED, even when the client start ran; in the
            // game, an integrated server builds its commands with INTEGRATED, so commands
            // registered only for that environment are left out here.
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext(),
                    Commands.CommandSelection.DEDICATED);
        }

        @Override
        void afterLevelTick(ServerLevel level) {
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }

        @Override
        void unload(MinecraftServer server, ServerLevel level) {
            ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
        }

        @Override
        void stopped(MinecraftServer server) {
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        }

        @Override
        void toClient(BiConsumer<ServerPlayer, byte[]> sink) {
            ServerPlayNetworking.toClient = sink;
        }

        @Override
        void fromClient(ServerPlayer player, byte[] data) {
            ServerPlayNetworking.receive(player, PayloadTypeRegistry.serverboundPlay().encode(new ZarithPayload(data)));
        }

        @Override
        void clientSends(ServerPlayer player) {
            ClientPlayNetworking.toServer = data -> ServerPlayNetworking.receive(player, data);
        }

        @Override
        void clientReceives(Player local, byte[] data) {
            ClientPlayNetworking.receive(data);
        }
    }

    private static final class NeoForgeLoader extends Loader {
        NeoForgeLoader() {
            super("neoforge");
        }

        @Override
        void start(Path gameDir) throws Exception {
            net.neoforged.fml.loading.FMLPaths.GAMEDIR.set(gameDir);
            IEventBus modBus = BusBuilder.builder().build();
            ModFiles.modClass(name, "Lnet/neoforged/fml/common/Mod;")
                    .getConstructor(IEventBus.class, Dist.class).newInstance(modBus, client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
            modBus.post(new RegisterPayloadHandlersEvent());
            if (!client) return;
            renderers.putAll(modBus.post(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers()).renderers);
            modBus.post(new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent());
        }

        @Override
        void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(dispatcher, new CommandBuildContext()));
        }

        /**
         * Only the Pre event is posted; in the game, NeoForge also posts LevelTickEvent.Post after
         * each level tick, which this host never sends, since NeoForgeLoader keeps the empty
         * afterLevelTick.
         */
        @Override
        void beforeLevelTick(ServerLevel level) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
        }

        @Override
        void unload(MinecraftServer server, ServerLevel level) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(level));
        }

        @Override
        void stopped(MinecraftServer server) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppedEvent());
        }

        @Override
        void toClient(BiConsumer<ServerPlayer, byte[]> sink) {
            PayloadRegistrar.toClient = sink;
        }

        @Override
        void fromClient(ServerPlayer player, byte[] data) {
            PayloadRegistrar.receiveOnServer(player, PayloadRegistrar.encode(new ZarithPayload(data)));
        }

        @Override
        void clientSends(ServerPlayer player) {
            PayloadRegistrar.toServer = data -> PayloadRegistrar.receiveOnServer(player, data);
        }

        @Override
        void clientReceives(Player local, byte[] data) {
            PayloadRegistrar.receiveOnClient(local, data);
        }
    }

    private static final class Forge extends Loader {
        Forge() {
            super("forge");
        }

        @Override
        void start(Path gameDir) throws Exception {
            net.minecraftforge.fml.loading.FMLPaths.GAMEDIR.set(gameDir);
            FMLEnvironment.dist = client ? net.minecraftforge.api.distmarker.Dist.CLIENT : net.minecraftforge.api.distmarker.Dist.DEDICATED_SERVER;
            ModFiles.modClass(name, "Lnet/minecraftforge/fml/common/Mod;").getConstructor().newInstance();
            if (!client) return;
            var modBus = net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.get().getModEventBus();
            var event = new net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers();
            modBus.post(event);
            renderers.putAll(event.renderers);
            modBus.post(new net.minecraftforge.client.event.RegisterKeyMappingsEvent());
        }

        @Override
        void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(dispatcher, new CommandBuildContext()));
        }

        @Override
        void beforeLevelTick(ServerLevel level) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
        }

        @Override
        void afterLevelTick(ServerLevel level) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }

        @Override
        void unload(MinecraftServer server, ServerLevel level) {
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Unload(level));
        }

        @Override
        void stopped(MinecraftServer server) {
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppedEvent());
        }

        @Override
        void toClient(BiConsumer<ServerPlayer, byte[]> sink) {
            NetworkRegistry.toClient = sink;
        }

        /** ZarithForge's channel carries message 0, a byte array. */
        @Override
        void fromClient(ServerPlayer player, byte[] data) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeIdentifier(ZarithNetwork.CHANNEL);
            buf.writeByte(0);
            buf.writeByteArray(data);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            NetworkRegistry.receive(player, bytes);
        }

        @Override
        void clientSends(ServerPlayer player) {
            NetworkRegistry.toServer = data -> NetworkRegistry.receive(player, data);
        }

        @Override
        void clientReceives(Player local, byte[] data) {
            NetworkRegistry.receive(null, data);
        }
    }
}
