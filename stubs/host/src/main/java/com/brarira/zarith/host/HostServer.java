// Part of the host example that stands in for the game's launcher: the server side. One level, one
// operator player, the loader's events around each tick, and what the player's client sends or does.
package com.brarira.zarith.host;

import com.brarira.zarith.core.physics.PhysicsBody;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.core.physics.PhysicsVehicle;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.physics.LevelPhysics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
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
    /** The player's integrated client, when the loader ran its client start; null otherwise. */
    public HostClient client;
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
            if (client != null) client.receive(data);
        });
        // Without a client, what the client would send goes straight to the loader's receiver.
        if (!loader.client) ZarithNetwork.setClientSender(data -> loader.fromClient(player, data));
        player.messages = out;
        player.permissionLevel = 4;
        player.snapTo(0.5, 0, 0.5, 0, 0);
        server.getPlayerList().placeNewPlayer(player);
        if (loader.client) client = new HostClient(this, out);
    }

    /** One server tick: the level with the loader's tick events around it, then the connections. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            loader.beforeLevelTick(level);
            level.tick();
            loader.afterLevelTick(level);
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) p.connection.tick();
            if (client != null) client.tick();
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

    /** The movement keys the player's client holds (forward, back, left, right, jump), as its input message sets them; sneaking stays. */
    public void input(List<String> keys) {
        player.setLastClientInput(new Input(keys.contains("forward"), keys.contains("back"), keys.contains("left"),
                keys.contains("right"), keys.contains("jump"), player.getLastClientInput().shift(), false));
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

    /** The player's main hand holds one of the item with this id, or nothing. */
    public void hold(String item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, item == null ? ItemStack.EMPTY : new ItemStack(
                BuiltInRegistries.ITEM.getOptional(Identifier.parse(item)).orElseThrow(() -> new IllegalArgumentException("No item " + item))));
    }

    /** An arrow shot from the player's eye along its look, at speed blocks a tick. */
    public void shoot(float speed) {
        Arrow arrow = EntityType.ARROW.create(level);
        Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
        arrow.snapTo(eye.x, eye.y, eye.z, 0, 0);
        arrow.shoot(look.x, look.y, look.z, speed);
        level.addFreshEntity(arrow);
    }

    /** A new entity of the type with this id at x y z. */
    public void spawn(String type, double x, double y, double z) {
        Entity entity = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(type)).map(t -> t.create(level)).orElse(null);
        if (entity == null) {
            out.accept("Cannot spawn '" + type + "'");
            return;
        }
        entity.snapTo(x, y, z, 0, 0);
        level.addFreshEntity(entity);
    }

    /** The entity is saved, unloaded, and loaded from what it saved as a new entity (with a new id). */
    public void reload(int id) {
        Entity entity = entity(id);
        TagValueOutput saved = new TagValueOutput();
        if (entity == null || !entity.save(saved)) return;
        CompoundTag tag = saved.buildResult();
        Entity loaded = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(tag.getStringOr("id", ""))).create(level);
        if (loaded == null) {
            out.accept("Cannot reload " + id);
            return;
        }
        entity.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        level.addFreshEntity(loaded);
    }

    /** Puts a block state ("minecraft:water", "minecraft:repeater[facing=south]") at pos, updating its neighbours. */
    public void setBlock(BlockPos pos, String state) throws CommandSyntaxException {
        level.setBlock(pos, BlockStateArgument.block(null).parse(new StringReader(state)).getState(), Block.UPDATE_ALL);
    }

    public Entity entity(int id) {
        Entity entity = level.getEntity(id);
        if (entity == null) out.accept("No entity " + id);
        return entity;
    }

    /** One line per entity: id, type, position, and a block group's live cells. */
    public void entities() {
        for (Entity e : level.getAllEntities()) {
            out.accept(String.format(Locale.ROOT, "%d %s %.2f %.2f %.2f%s", e.getId(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), e.getX(), e.getY(), e.getZ(), details(e)));
        }
    }

    /** One line per live cell of a group (id, grid position, block state), then one per fire spot. */
    public void cells(int id) {
        if (!(entity(id) instanceof BlockGroupEntity g)) return;
        BlockGrid grid = g.grid();
        for (int c = grid.firstLive(); c >= 0; c = grid.nextLive(c)) {
            out.accept("cell " + c + " " + grid.x(c) + " " + grid.y(c) + " " + grid.z(c) + " " + grid.state(c));
        }
        g.fires().forEach(spot -> out.accept("fire " + BlockPos.getX(spot) + " " + BlockPos.getY(spot) + " " + BlockPos.getZ(spot)));
    }

    /** A group's live cells, fires and vehicle gear and steering; an item entity's stack; what a player holds and rides. */
    private static String details(Entity e) {
        if (e instanceof ItemEntity item) return " " + item.getItem();
        if (e instanceof Player p) return (p.getMainHandItem().isEmpty() ? "" : " holding " + p.getMainHandItem())
                + (p.getVehicle() == null ? "" : " riding " + p.getVehicle().getId());
        if (!(e instanceof BlockGroupEntity g)) return "";
        PhysicsVehicle car = g.vehicle() == null ? null : g.vehicle().vehicle();
        return " cells " + g.grid().liveCount() + (g.fires().isEmpty() ? "" : " fires " + g.fires().size())
                + (car == null ? "" : String.format(Locale.ROOT, " gear %d steer %.2f", car.gear(), car.steerAngle(0) + 0f));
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
        if (client != null) client.close();
        loader.unload(server, level);
        loader.stopped(server);
    }
}
