// Part of the host example that stands in for the game: the player's integrated client. It mirrors the
// server's entities and blocks into a client level, carries payloads both ways, ticks, picks, takes keys
// and clicks, and draws frames through the registered renderers into the recording submission.
package com.brarira.zarith.host;

import com.brarira.zarith.client.ZarithClient;
import com.brarira.zarith.group.BlockGroupEntity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import org.joml.Quaternionf;
import org.joml.Vector3d;

public final class HostClient {
    /** Entity.entityData, which the game's entity tracker reads on the server and writes on the client. */
    private static final Field DATA;

    static {
        try {
            DATA = Entity.class.getDeclaredField("entityData");
            DATA.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final HostServer host;
    private final Consumer<String> out;
    public final Minecraft mc = new Minecraft();
    public final ClientLevel level;
    public final LocalPlayer player;
    private final List<byte[]> inbox = new ArrayList<>();
    private final Map<String, Integer> effects = new TreeMap<>();
    private String hud = "";

    @SuppressWarnings({"rawtypes", "unchecked"})
    HostClient(HostServer host, Consumer<String> out) {
        this.host = host;
        this.out = out;
        level = new ClientLevel(host.server.registryAccess());
        level.effects = line -> effects.merge(line.substring(0, line.indexOf(' ', line.indexOf(' ') + 1)), 1, Integer::sum);
        mc.level = level;
        player = new LocalPlayer(level);
        player.setId(host.player.getId());
        player.setUUID(host.player.getUUID());
        player.messages = out;
        level.addEntity(player);
        mc.player = player;
        mc.gameMode = new MultiPlayerGameMode();
        host.loader.renderers.forEach((type, provider) -> EntityRenderers.register((EntityType) type, (EntityRendererProvider) provider));
        host.loader.clientSends(host.player);
        host.level.blockChanges = (pos, state) -> level.setBlock(pos, state, 0);
        sync();
    }

    /** Bytes the server sent; the client reads them at its next sync, after the entities they name. */
    void receive(byte[] data) {
        inbox.add(data);
    }

    private static SynchedEntityData data(Entity entity) {
        try {
            return (SynchedEntityData) DATA.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the server's connection tells the client: entities that came and went, the payloads, then
     * each entity's changed data, riding and place (groups place themselves from the mod's own pose
     * messages), the weather, what the player holds, and its own place when the server moved it.
     */
    void sync() {
        for (Entity e : host.level.getAllEntities()) {
            if (level.getEntity(e.getId()) == null && !e.isRemoved()) mirror(e);
        }
        for (Entity c : level.getAllEntities()) {
            if (host.level.getEntity(c.getId()) == null) c.discard();
        }
        List<byte[]> mail = List.copyOf(inbox);
        inbox.clear();
        for (byte[] data : mail) host.loader.clientReceives(player, data);
        for (Entity c : level.getAllEntities()) {
            Entity e = host.level.getEntity(c.getId());
            var changed = data(e).packDirty();
            if (changed != null) data(c).assignValues(changed);
            Entity vehicle = e.getVehicle() == null ? null : level.getEntity(e.getVehicle().getId());
            if (c.getVehicle() != vehicle) {
                if (vehicle == null) c.stopRiding(); else c.startRiding(vehicle, true);
            }
            if (c != player && !c.isPassenger() && !(c instanceof BlockGroupEntity)) {
                c.setPos(e.position());
                c.setYRot(e.getYRot());
                c.setXRot(e.getXRot());
            }
        }
        level.setRainLevel(host.level.isRaining() ? 1 : 0);
        for (InteractionHand hand : InteractionHand.values()) player.setItemInHand(hand, host.player.getItemInHand(hand).copy());
        if (!player.isPassenger() && !player.position().equals(host.player.position())) {
            player.snapTo(host.player.getX(), host.player.getY(), host.player.getZ(), host.player.getYRot(), host.player.getXRot());
        }
        player.setYRot(host.player.getYRot());
        player.setXRot(host.player.getXRot());
    }

    /** The server's entity as the client makes it: same type, id, UUID, place and data. */
    private void mirror(Entity e) {
        Entity c = e.getType().create(level);
        if (c == null) return; // players are made otherwise, and this client shows only its own
        c.setId(e.getId());
        c.setUUID(e.getUUID());
        c.snapTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
        var values = data(e).getNonDefaultValues();
        if (values != null) data(c).assignValues(values);
        level.addEntity(c);
    }

    /** One client tick after the server's: the mod's mixin wraps Minecraft.tick; then the player's move goes out. */
    void tick() {
        sync();
        mc.tick();
        if (!player.isPassenger() && !player.position().equals(host.player.position())) {
            host.player.connection.handleMovePlayer(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        }
        String now = mc.gui.hud.overlayMessage == null ? "" : mc.gui.hud.overlayMessage.getString();
        if (!now.equals(hud)) out.accept("hud: " + now);
        hud = now;
    }

    /** The client leaves the game: it ticks on without a level, which clears what it kept of the last one. */
    void close() {
        mc.level = null;
        mc.player = null;
        mc.tick();
    }

    /** A client line: key NAME down|up, click attack|use, aim YAW PITCH, frame [PARTIAL], fx, light X Y Z. */
    static void run(HostServer host, String[] w, Consumer<String> out) {
        HostClient client = host.client;
        if (client == null) {
            out.accept("No client here: start the host with --client");
            return;
        }
        client.sync();
        try {
            switch (w[0]) {
                case "key" -> KeyMapping.set(code(w[1]), switch (w[2]) {
                    case "down" -> true;
                    case "up" -> false;
                    default -> throw new IllegalArgumentException();
                });
                case "click" -> {
                    int code = code(w[1]);
                    if (code > 1) throw new IllegalArgumentException();
                    KeyMapping.set(code, true);
                    KeyMapping.set(code, false);
                }
                case "aim" -> client.aim(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                case "frame" -> client.frame(w.length > 1 ? Float.parseFloat(w[1]) : 1);
                case "fx" -> client.fx();
                default -> client.light(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.accept("Bad line '" + String.join(" ", w) + "'. Client lines: key NAME down|up (forward, back, left, right, "
                    + "jump, attack, use or a letter), click attack|use, aim YAW PITCH, frame [PARTIAL], fx, light X Y Z");
        }
    }

    /** GLFW key codes by name (mouse buttons 0 and 1 for attack and use); a letter or digit is its own code. */
    private static int code(String name) {
        return switch (name) {
            case "forward" -> 87;
            case "back" -> 83;
            case "left" -> 65;
            case "right" -> 68;
            case "jump" -> 32;
            case "attack" -> 0;
            case "use" -> 1;
            default -> {
                if (name.length() != 1 || !Character.isLetterOrDigit(name.charAt(0))) throw new IllegalArgumentException();
                yield Character.toUpperCase(name.charAt(0));
            }
        };
    }

    /** The player turns (its move goes to the server), and the client prints what the crosshair picks. */
    private void aim(float yaw, float pitch) {
        player.setYRot(yaw);
        player.setXRot(pitch);
        host.player.connection.handleMovePlayer(host.player.getX(), host.player.getY(), host.player.getZ(), yaw, pitch);
        mc.gameRenderer.pick(1);
        HitResult hit = mc.hitResult;
        ZarithClient.Target target = ZarithClient.target();
        if (target != null) {
            BlockGroupEntity g = target.group();
            out.accept(name(g) + " aimed at " + (target.cellId() < 0
                    ? "fire at " + BlockPos.getX(target.fire()) + " " + BlockPos.getY(target.fire()) + " " + BlockPos.getZ(target.fire())
                    : "cell " + target.cellId() + " (" + g.grid().x(target.cellId()) + ", " + g.grid().y(target.cellId())
                            + ", " + g.grid().z(target.cellId()) + ") " + g.grid().state(target.cellId()).getBlock().getName().getString()));
        } else if (hit instanceof EntityHitResult e) {
            out.accept(name(e.getEntity()) + " aimed at");
        } else if (hit instanceof BlockHitResult b && hit.getType() != HitResult.Type.MISS) {
            out.accept("aimed at block " + at(b.getBlockPos()) + " " + level.getBlockState(b.getBlockPos()).getBlock().getName().getString());
        } else {
            out.accept("aimed at nothing");
        }
    }

    private static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private static String name(Entity e) {
        return e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
    }

    /** One frame: a line per drawn entity with what it submitted, grouped by kind; rain columns on one line. */
    private void frame(float partialTick) {
        SubmitNodeCollector collector = new SubmitNodeCollector();
        mc.gameRenderer.render(partialTick, collector);
        Map<Integer, Map<String, int[]>> byEntity = new LinkedHashMap<>();
        List<String> rain = new ArrayList<>();
        for (SubmitNodeCollector.Node node : collector.nodes) {
            if (node.kind().equals("rain")) {
                rain.add(node.what());
                continue;
            }
            int[] n = byEntity.computeIfAbsent(node.entity(), id -> new LinkedHashMap<>())
                    .computeIfAbsent(node.kind() + " " + node.what(), k -> new int[2]);
            n[0]++;
            n[1] += node.count();
        }
        byEntity.forEach((id, kinds) -> {
            Entity e = level.getEntity(id);
            StringBuilder line = new StringBuilder(name(e));
            if (e instanceof BlockGroupEntity g) {
                Vector3d origin = new Vector3d();
                g.renderPose(partialTick, origin, new Quaternionf());
                line.append(String.format(Locale.ROOT, " at %.2f %.2f %.2f", origin.x, origin.y, origin.z));
            }
            String sep = " drew ";
            for (var kind : kinds.entrySet()) {
                String unit = kind.getKey().startsWith("outline") ? " boxes" : kind.getKey().startsWith("block") ? " blocks" : " quads";
                int[] n = kind.getValue();
                line.append(sep).append(kind.getKey()).append(' ').append(n[1]).append(unit).append(n[0] > 1 ? " in " + n[0] + " submits" : "");
                sep = ", ";
            }
            out.accept(line.toString());
        });
        if (!rain.isEmpty()) out.accept("rain " + String.join(", ", rain));
    }

    /** The client's particles and sounds since the last fx line, counted by kind. */
    private void fx() {
        List<String> seen = new ArrayList<>();
        effects.forEach((what, n) -> seen.add(what + " x" + n));
        out.accept("fx: " + (seen.isEmpty() ? "none" : String.join(", ", seen)));
        effects.clear();
    }

    /** The light the level renderer gives a block, and its shade brightness. */
    private void light(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        int packed = LevelRenderer.getLightColor(level, state, pos);
        out.accept(String.format(Locale.ROOT, "light at %s: sky %d block %d, shade %.1f", at(pos),
                LightCoordsUtil.sky(packed), LightCoordsUtil.block(packed), state.getShadeBrightness(level, pos)));
    }
}
