// Part of the host example that stands in for the game's launcher: the server side. One level, one
// operator player, the loader's events around each tick, and what the player's client sends or does.
package com.brarira.zarith.host;

import com.brarira.zarith.core.physics.PhysicsBody;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.physics.LevelPhysics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class HostServer implements AutoCloseable {
    public final Loader loader;
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.overworld();
    public final ServerPlayer player = new ServerPlayer(server, level);
    private final Consumer<String> out;
    private int payloads;
    private long payloadBytes;

    /** A server with the mod's language and data loaded; feedback, messages and state lines go to out. */
    public HostServer(Loader loader, Consumer<String> out) throws Exception {
        this.loader = loader;
        this.out = out;
        for (String file : ModFiles.files(ModFiles.metadata(loader.name))) {
            String[] part = file.split("/");
            if (file.matches("assets/[^/]+/lang/en_us\\.json")) {
                ModFiles.json(file).entrySet().forEach(e -> Component.LANGUAGE.put(e.getKey(), e.getValue().getAsString()));
            } else if (file.matches("data/[^/]+/damage_type/[^/]+\\.json")) {
                JsonObject type = ModFiles.json(file);
                Registry.register(server.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE),
                        Identifier.fromNamespaceAndPath(part[1], part[3].replace(".json", "")),
                        new DamageType(type.get("message_id").getAsString(), type.get("exhaustion").getAsFloat()));
            }
        }
        CommandSourceStack.setOutput(out);
        loader.registerCommands(server.getCommandDispatcher());
        loader.toClient((to, data) -> {
            payloads++;
            payloadBytes += data.length;
        });
        // No client runs here: what the client would send goes straight to the loader's receiver.
        ZarithNetwork.setClientSender(data -> loader.fromClient(player, data));
        player.messages = out;
        player.permissionLevel = 4;
        player.snapTo(0.5, 0, 0.5, 0, 0);
        server.getPlayerList().placeNewPlayer(player);
    }

    /** One server tick: the level with the loader's tick events around it, then the connections. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            loader.beforeLevelTick(level);
            level.tick();
            loader.afterLevelTick(level);
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) p.connection.tick();
        }
    }

    public int command(String line) {
        return server.runCommand(player, line);
    }

    public void move(double x, double y, double z) {
        player.connection.handleMovePlayer(x, y, z, player.getYRot(), player.getXRot());
    }

    public void look(float yaw, float pitch) {
        player.connection.handleMovePlayer(player.getX(), player.getY(), player.getZ(), yaw, pitch);
    }

    public void sneak(boolean on) {
        player.setLastClientInput(new Input(false, false, false, false, false, on, false));
    }

    /** Right-click on an entity, aimed where the line from the eye to its centre enters its box. */
    public void use(int id) {
        Entity entity = entity(id);
        if (entity == null) return;
        AABB box = entity.getBoundingBox();
        Vec3 hit = box.clip(player.getEyePosition(), box.getCenter()).orElse(box.getCenter());
        entity.interact(player, InteractionHand.MAIN_HAND, hit.subtract(entity.position()));
    }

    /** Left-click on an entity. */
    public void attack(int id) {
        Entity entity = entity(id);
        if (entity != null) entity.skipAttackInteraction(player);
    }

    private Entity entity(int id) {
        Entity entity = level.getEntity(id);
        if (entity == null) out.accept("No entity " + id);
        return entity;
    }

    /** One line per entity: id, type, position, and a block group's live cells. */
    public void entities() {
        for (Entity e : level.getAllEntities()) {
            out.accept(String.format(Locale.ROOT, "%d %s %.2f %.2f %.2f%s", e.getId(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), e.getX(), e.getY(), e.getZ(),
                    e instanceof BlockGroupEntity g ? " cells " + g.grid().liveCount() : ""));
        }
    }

    /** One line per body of the level's physics space: owner id, mass, centre of mass, velocity, awake. */
    public void bodies() {
        PhysicsSpace space = LevelPhysics.getIfPresent(level);
        for (PhysicsBody body : space == null ? List.<PhysicsBody>of() : space.bodies()) {
            Vector3d at = new Vector3d();
            body.centerOfMass(at);
            Vector3f v = body.linearVelocity(new Vector3f());
            out.accept(String.format(Locale.ROOT, "body of %s %.1f kg at %.2f %.2f %.2f moving %.2f %.2f %.2f %s",
                    body.owner() instanceof Entity e ? e.getId() : "-", body.mass(), at.x, at.y, at.z,
                    v.x, v.y, v.z, body.isActive() ? "awake" : "asleep"));
        }
    }

    public void payloads() {
        out.accept(payloads + " payloads to the client (" + payloadBytes + " bytes)");
    }

    /** The level unloads and the server stops. */
    @Override
    public void close() {
        loader.unload(server, level);
        loader.stopped(server);
    }
}
