/*
 * Encodes and decodes every physics message as a byte array whose first byte selects the message
 * type, with separate numbering for each direction. Send methods start a buffer with the type
 * byte, append fields in a fixed order and hand the bytes to one of three platform-installed
 * senders: to the server, to one player, or to every player tracking an entity. onServer and
 * onClient read the type byte, then the fields in the same order the matching sender wrote them,
 * and dispatch to groups, grabs, arrow pins or rider anchors. Server handling only resolves
 * entities near the sender; client handling resolves groups through the installed client level.
 */
package com.brarira.zarith.network;

import com.brarira.zarith.Zarith;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.RiderAnchors;
import com.brarira.zarith.physics.ArrowPins;
import com.brarira.zarith.physics.Grabs;

import io.netty.buffer.Unpooled;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * One packet for every physics message: the first byte of the payload is the message type and the
 * rest is hand-read fields. The platform supplies the senders for the server, one client and the
 * clients tracking an entity.
 */
public final class ZarithNetwork {

    /**
     * Channel id that ZarithPayload uses as its payload type, shared by both directions.
     */
    public static final Identifier CHANNEL = Zarith.id("main");

    // Client to server.
    private static final int DROP = 0;
    private static final int THROW = 1;
    private static final int MINE = 2;
    private static final int PUSH = 3;
    private static final int LAND = 4;
    private static final int USE = 5;
    private static final int PUT_OUT = 6;
    private static final int VEHICLE_INPUT = 7;
    private static final int ANCHOR = 8;
    // Server to client.
    private static final int DRAG_MODE = 0;
    /**
     * These numbers reuse the client-to-server values; that works because onServer and onClient
     * each have their own switch and only see their own direction.
     */
    private static final int PIN = 1;
    private static final int UNPIN = 2;
    private static final int GROUP_SPAWN = 3;
    private static final int GROUP_POSE = 4;
    private static final int GROUP_REMOVED = 5;
    private static final int GROUP_STATE = 6;
    private static final int GROUP_FIRES = 7;
    private static final int GROUP_WHEELS = 8;
    private static final int BLOCK_EVENT = 9;
    private static final int BLOCK_ENTITY = 10;
    private static final int ENTITY_ANCHOR = 11;

    /** Players within this many blocks of a block receive its arrow pin messages. */
    private static final double PIN_RANGE = 160.0;

    /** Whether this client is in drag mode, as last sent by the server. */
    public static volatile boolean clientDragMode;

    /**
     * No-op defaults: until the platform installs real senders, messages are built and then
     * dropped.
     */
    private static Consumer<byte[]> toServer = data -> {};
    private static BiConsumer<ServerPlayer, byte[]> toPlayer = (player, data) -> {};
    private static BiConsumer<Entity, byte[]> toTracking = (entity, data) -> {};

    /** Supplies the client level for resolving replicated entity ids; null when there is none. */
    public static Supplier<Level> clientLevel = () -> null;

    private ZarithNetwork() {}

    public static void setServerSender(BiConsumer<ServerPlayer, byte[]> sender) {
        toPlayer = sender;
    }

    public static void setClientSender(Consumer<byte[]> sender) {
        toServer = sender;
    }

    public static void setTrackingSender(BiConsumer<Entity, byte[]> sender) {
        toTracking = sender;
    }

    /**
     * Starts a message with its type byte in a heap buffer that grows as fields are appended.
     */
    private static FriendlyByteBuf buffer(int type) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(type);
        return buf;
    }

    /**
     * Nothing has been read yet, so this copies the type byte plus every field written after it.
     */
    private static byte[] bytes(FriendlyByteBuf buf) {
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }

    public static void sendDrop() {
        // Drop and throw carry no fields beyond the type byte; the server acts on the sending
        // player.
        toServer.accept(bytes(buffer(DROP)));
    }

    public static void sendThrow() {
        toServer.accept(bytes(buffer(THROW)));
    }

    /**
     * Group id, then cell index; the MINE case in onServer reads them back in this order.
     */
    public static void sendMine(Entity group, int cell) {
        FriendlyByteBuf buf = buffer(MINE);
        buf.writeVarInt(group.getId());
        buf.writeVarInt(cell);
        toServer.accept(bytes(buf));
    }

    public static void sendUse(Entity group, int cell, InteractionHand hand) {
        FriendlyByteBuf buf = buffer(USE);
        buf.writeVarInt(group.getId());
        buf.writeVarInt(cell);
        // The hand travels as one boolean: true for the off hand, false for the main hand.
        buf.writeBoolean(hand == InteractionHand.OFF_HAND);
        toServer.accept(bytes(buf));
    }

    public static void sendPutOut(Entity group, long spot) {
        FriendlyByteBuf buf = buffer(PUT_OUT);
        buf.writeVarInt(group.getId());
        // The spot goes as a raw long, the same packed form sendGroupFires sends.
        buf.writeLong(spot);
        toServer.accept(bytes(buf));
    }

    // --- Server to one client. ---

    public static void sendGroupSpawn(ServerPlayer player, BlockGroupEntity group) {
        // Spawn data follows the id; the group's writeSpawnData and readSpawnData define that
        // layout and must stay in step.
        FriendlyByteBuf buf = buffer(GROUP_SPAWN);
        buf.writeVarInt(group.getId());
        group.writeSpawnData(buf);
        toPlayer.accept(player, bytes(buf));
    }

    // --- Server to clients tracking the entity. ---

    public static void sendGroupPose(BlockGroupEntity group, long time, Vector3d origin, Quaternionf rotation, boolean solid) {
        FriendlyByteBuf buf = buffer(GROUP_POSE);
        buf.writeVarInt(group.getId());
        // Time as a var-long, then the position as three doubles and the rotation as four floats
        // in x, y, z, w order, which the client uses to rebuild the quaternion.
        buf.writeVarLong(time);
        buf.writeDouble(origin.x);
        buf.writeDouble(origin.y);
        buf.writeDouble(origin.z);
        buf.writeFloat(rotation.x);
        buf.writeFloat(rotation.y);
        buf.writeFloat(rotation.z);
        buf.writeFloat(rotation.w);
        buf.writeBoolean(solid);
        toTracking.accept(group, bytes(buf));
    }

    public static void sendGroupRemoved(BlockGroupEntity group, int[] cells) {
        FriendlyByteBuf buf = buffer(GROUP_REMOVED);
        buf.writeVarInt(group.getId());
        // The whole list of removed cells goes as one var-int array, prefixed with its length.
        buf.writeVarIntArray(cells);
        toTracking.accept(group, bytes(buf));
    }

    /** A cell's block state changed in place. */
    public static void sendGroupState(BlockGroupEntity group, int cell, int stateId) {
        FriendlyByteBuf buf = buffer(GROUP_STATE);
        buf.writeVarInt(group.getId());
        buf.writeVarInt(cell);
        buf.writeVarInt(stateId);
        toTracking.accept(group, bytes(buf));
    }

    /** The spots on fire, packed as longs and sent whole. */
    public static void sendGroupFires(BlockGroupEntity group, long[] spots) {
        FriendlyByteBuf buf = buffer(GROUP_FIRES);
        buf.writeVarInt(group.getId());
        buf.writeLongArray(spots);
        toTracking.accept(group, bytes(buf));
    }

    /** A block event that fired in a cell. */
    public static void sendBlockEvent(BlockGroupEntity group, int cell, int type, int data) {
        FriendlyByteBuf buf = buffer(BLOCK_EVENT);
        buf.writeVarInt(group.getId());
        buf.writeVarInt(cell);
        buf.writeVarInt(type);
        buf.writeVarInt(data);
        toTracking.accept(group, bytes(buf));
    }

    /** A cell's block entity data. */
    public static void sendBlockEntity(BlockGroupEntity group, int cell, CompoundTag tag) {
        // Shares its encoding with the one-player overload; only the recipients differ.
        toTracking.accept(group, blockEntity(group, cell, tag));
    }

    /** A player's anchor on a group, to the clients tracking that player. */
    public static void sendEntityAnchor(ServerPlayer player, int group, float x, float y, float z) {
        FriendlyByteBuf buf = buffer(ENTITY_ANCHOR);
        // Tracking is keyed on the player rather than the group, so everyone who sees that player
        // learns where they stand on the group.
        buf.writeVarInt(player.getId());
        buf.writeVarInt(group);
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
        toTracking.accept(player, bytes(buf));
    }

    /** Vehicle telemetry packed as clamped shorts: speed at .01 precision, rpm whole, gear as a byte,
     *  and the wheel values at .0001 precision. */
    public static void sendGroupWheels(BlockGroupEntity group, float[] angles, float speed, float rpm, int gear) {
        FriendlyByteBuf buf = buffer(GROUP_WHEELS);
        buf.writeVarInt(group.getId());
        // Speed is scaled by 100 before rounding, e.g. 12.345 becomes 1234.5, rounds to 1235 and
        // decodes as 12.35; anything above 327.67 clamps.
        buf.writeShort(toShort(speed * 100f));
        buf.writeShort(toShort(rpm));
        // Gear is clamped to a signed byte, so 200 is sent as 127.
        buf.writeByte(Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, gear)));
        // The count goes first so the receiver knows how many shorts follow.
        buf.writeVarInt(angles.length);
        for (int i = 0; i < angles.length; i++) {
            float a = angles[i];
            // The second slot of each triple is an angle, wrapped into one turn so it fits the short.
            if (i % 3 == 1) a = (float) Math.IEEEremainder(a, 6.283185307179586);
            // Every value is scaled by 10000, so the other slots clamp beyond ±3.2767.
            buf.writeShort(toShort(a * 10000f));
        }
        toTracking.accept(group, bytes(buf));
    }

    /** Clamps into the signed short's range, for the telemetry packet. */
    private static short toShort(float v) {
        // Non-finite input becomes 0 before rounding; then clamping maps 40000 to 32767 and -40000
        // to -32768.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(Float.isFinite(v) ? v : 0f)));
    }

    /** The vehicle inputs the rider holds. */
    public static void sendVehicleInput(Entity group, int accelerate, int right, boolean handbrake, int lift, int shiftDelta) {
        FriendlyByteBuf buf = buffer(VEHICLE_INPUT);
        buf.writeVarInt(group.getId());
        // Accelerate, steering and lift go as single bytes, so only their low eight bits survive,
        // and the server reads them back as signed bytes.
        buf.writeByte(accelerate);
        buf.writeByte(right);
        buf.writeBoolean(handbrake);
        buf.writeByte(lift);
        // Gear shifts are clamped to eight either way.
        buf.writeByte(Math.max(-8, Math.min(8, shiftDelta)));
        toServer.accept(bytes(buf));
    }

    public static void sendPush(Entity block, float dx, float dz) {
        FriendlyByteBuf buf = buffer(PUSH);
        buf.writeVarInt(block.getId());
        // Only a horizontal direction is sent; the push carries no vertical part.
        buf.writeFloat(dx);
        buf.writeFloat(dz);
        toServer.accept(bytes(buf));
    }

    public static void sendLand(Entity block, float fall) {
        FriendlyByteBuf buf = buffer(LAND);
        buf.writeVarInt(block.getId());
        // The fall distance goes raw; the server discards non-finite values and caps the rest.
        buf.writeFloat(fall);
        toServer.accept(bytes(buf));
    }

    /** Where the local player stands on a group, in its local frame; a negative group for none. */
    public static void sendAnchor(int group, float x, float y, float z) {
        FriendlyByteBuf buf = buffer(ANCHOR);
        // A var-int still carries the negative no-group value, though negative values take five
        // bytes.
        buf.writeVarInt(group);
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
        toServer.accept(bytes(buf));
    }

    // --- Server to one client. ---

    public static void sendDragMode(ServerPlayer player, boolean on) {
        FriendlyByteBuf buf = buffer(DRAG_MODE);
        // Whatever is stored here ends up in clientDragMode on the receiving client.
        buf.writeBoolean(on);
        toPlayer.accept(player, bytes(buf));
    }

    /** A cell's block entity data, to one client. */
    public static void sendBlockEntity(ServerPlayer player, BlockGroupEntity group, int cell, CompoundTag tag) {
        toPlayer.accept(player, blockEntity(group, cell, tag));
    }

    /**
     * Shared encoder for both block entity overloads: group id, cell, then the tag as NBT.
     */
    private static byte[] blockEntity(BlockGroupEntity group, int cell, CompoundTag tag) {
        FriendlyByteBuf buf = buffer(BLOCK_ENTITY);
        buf.writeVarInt(group.getId());
        buf.writeVarInt(cell);
        buf.writeNbt(tag);
        return bytes(buf);
    }

    /** Pins an arrow on every client within range of its block. */
    public static void sendPin(ServerLevel level, Entity block, int arrow, Vector3f localPin, Vector3f localDir) {
        // The bytes are built once, and the same array goes to every player in range.
        broadcast(level, block, pin(block, arrow, localPin, localDir));
    }

    /** Sends an arrow pin to one client. */
    public static void sendPin(ServerPlayer player, Entity block, int arrow, Vector3f localPin, Vector3f localDir) {
        toPlayer.accept(player, pin(block, arrow, localPin, localDir));
    }

    private static byte[] pin(Entity block, int arrow, Vector3f localPin, Vector3f localDir) {
        FriendlyByteBuf buf = buffer(PIN);
        // The arrow id comes before the block id, the reverse of the group messages; the PIN case
        // in onClient reads them in this same order.
        buf.writeVarInt(arrow);
        buf.writeVarInt(block.getId());
        buf.writeFloat(localPin.x);
        buf.writeFloat(localPin.y);
        buf.writeFloat(localPin.z);
        buf.writeFloat(localDir.x);
        buf.writeFloat(localDir.y);
        buf.writeFloat(localDir.z);
        return bytes(buf);
    }

    /** Releases a pinned arrow on clients within range, with the motion it leaves with or none at all. */
    public static void sendUnpin(ServerLevel level, Entity block, int arrow, Vec3 release) {
        FriendlyByteBuf buf = buffer(UNPIN);
        buf.writeVarInt(arrow);
        // A presence flag comes before the optional velocity, so the client knows whether three
        // doubles follow.
        buf.writeBoolean(release != null);
        if (release != null) {
            buf.writeDouble(release.x);
            buf.writeDouble(release.y);
            buf.writeDouble(release.z);
        }
        broadcast(level, block, bytes(buf));
    }

    private static void broadcast(ServerLevel level, Entity near, byte[] data) {
        for (ServerPlayer player : level.players()) {
            // Compares squared distances to avoid a square root: 160 blocks gives a threshold of
            // 25600.
            if (player.distanceToSqr(near) < PIN_RANGE * PIN_RANGE) toPlayer.accept(player, data);
        }
    }

    // --- Receiving. ---

    /** Runs on the server: entities further than 64 blocks from the sender are ignored. */
    public static void onServer(ServerPlayer player, byte[] data) {
        // Wraps the received array without copying; fields must be read in exactly the order the
        // client wrote them.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        // Unknown type bytes fall to the default branch and do nothing.
        switch (buf.readByte()) {
            case DROP -> Grabs.drop(player);
            case THROW -> Grabs.throwHeld(player);
            case MINE -> {
                // The id and the following fields are read even when the entity is missing or out
                // of range, so the reads stay aligned with the encoded layout.
                Entity block = block(player, buf.readVarInt());
                int cell = buf.readVarInt();
                // Only block groups accept these actions; any other entity, or a null from the
                // range check, makes the message a no-op.
                if (block instanceof BlockGroupEntity group) group.mineCell(player, cell);
            }
            case USE -> {
                Entity block = block(player, buf.readVarInt());
                int cell = buf.readVarInt();
                InteractionHand hand = buf.readBoolean() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                if (block instanceof BlockGroupEntity group) group.useOnCell(player, cell, hand);
            }
            case PUT_OUT -> {
                Entity block = block(player, buf.readVarInt());
                long spot = buf.readLong();
                if (block instanceof BlockGroupEntity group) group.putOutFire(player, spot);
            }
            case PUSH -> {
                Entity block = block(player, buf.readVarInt());
                float dx = buf.readFloat();
                float dz = buf.readFloat();
                if (block instanceof BlockGroupEntity group) group.push(player, dx, dz);
            }
            case LAND -> {
                Entity block = block(player, buf.readVarInt());
                float fall = buf.readFloat();
                // A NaN or infinite fall is ignored, and larger falls are capped, so 45.5 arrives
                // as 30.
                if (block instanceof BlockGroupEntity group && Float.isFinite(fall)) {
                    group.landed(player, Math.min(fall, 30f));
                }
            }
            case VEHICLE_INPUT -> {
                Entity block = block(player, buf.readVarInt());
                int accelerate = buf.readByte();
                int right = buf.readByte();
                boolean handbrake = buf.readBoolean();
                int lift = buf.readByte();
                int shiftDelta = buf.readByte();
                if (block instanceof BlockGroupEntity group) group.vehicleInput(player, accelerate, right, handbrake, lift, shiftDelta);
            }
            // Java evaluates arguments left to right, so the reads happen in encoded order: group
            // id, then x, y, z; no range check applies here.
            case ANCHOR -> RiderAnchors.relay(player, buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat());
            default -> {}
        }
    }

    /** The entity behind an id a packet named, only if it is within 64 blocks of the sender. */
    private static Entity block(ServerPlayer player, int id) {
        Entity block = player.level().getEntity(id);
        // The limit is compared squared against 4096, so an entity 70 blocks away counts as absent
        // and yields null.
        return block != null && block.distanceToSqr(player) < 64.0 * 64.0 ? block : null;
    }

    /** Resolves a block group on the client level, or null if there is none. */
    private static BlockGroupEntity group(int id) {
        // With the default supplier there is no level, so every group lookup returns null.
        Level level = clientLevel.get();
        return level != null && level.getEntity(id) instanceof BlockGroupEntity group ? group : null;
    }

    /** Runs on a client. */
    public static void onClient(byte[] data) {
        // Mirrors onServer: the type byte comes first, then the fields in their encoded order.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        switch (buf.readByte()) {
            // Volatile, so code on other threads reading the flag sees the latest value.
            case DRAG_MODE -> clientDragMode = buf.readBoolean();
            case PIN -> {
                int arrow = buf.readVarInt();
                int block = buf.readVarInt();
                // Arguments are evaluated left to right, so the floats fill x, y, z in the order
                // they were sent.
                Vector3f localPin = new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat());
                Vector3f localDir = new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat());
                ArrowPins.pin(arrow, block, localPin, localDir);
            }
            case UNPIN -> {
                int arrow = buf.readVarInt();
                Vec3 velocity = buf.readBoolean() ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()) : null;
                ArrowPins.release(arrow, velocity);
            }
            case GROUP_SPAWN -> {
                BlockGroupEntity group = group(buf.readVarInt());
                if (group != null) group.readSpawnData(buf);
            }
            case GROUP_POSE -> {
                // Every field is read before the null check, keeping the decode aligned; a pose
                // for an unknown group is simply dropped.
                BlockGroupEntity group = group(buf.readVarInt());
                long time = buf.readVarLong();
                double x = buf.readDouble();
                double y = buf.readDouble();
                double z = buf.readDouble();
                Quaternionf rotation = new Quaternionf(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
                boolean solid = buf.readBoolean();
                if (group != null) group.clientApplyPose(time, x, y, z, rotation, solid);
            }
            case GROUP_REMOVED -> {
                BlockGroupEntity group = group(buf.readVarInt());
                int[] cells = buf.readVarIntArray();
                if (group != null) group.clientRemoveCells(cells);
            }
            case GROUP_STATE -> {
                BlockGroupEntity group = group(buf.readVarInt());
                int cell = buf.readVarInt();
                int state = buf.readVarInt();
                // The numeric id is mapped back to a block state, so server and client must agree
                // on the state id table.
                if (group != null) group.clientSetState(cell, Block.stateById(state));
            }
            case GROUP_FIRES -> {
                BlockGroupEntity group = group(buf.readVarInt());
                long[] spots = buf.readLongArray();
                if (group != null) group.clientSetFires(spots);
            }
            case GROUP_WHEELS -> {
                BlockGroupEntity group = group(buf.readVarInt());
                // Undoes the encoder's scaling: 1235 becomes 12.35, and rpm comes back as a whole
                // number.
                float speed = buf.readShort() / 100f;
                float rpm = buf.readShort();
                int gear = buf.readByte();
                // Caps the length at 256, which bounds the array size a packet can ask for.
                int length = Math.min(buf.readVarInt(), 256);
                float[] wheels = new float[length];
                // Each wheel value is divided by 10000, so 7168 becomes 0.7168.
                for (int i = 0; i < length; i++) wheels[i] = buf.readShort() / 10000f;
                if (group != null) group.clientSetWheels(wheels, speed, rpm, gear);
            }
            case BLOCK_EVENT -> {
                BlockGroupEntity group = group(buf.readVarInt());
                int cell = buf.readVarInt();
                int type = buf.readVarInt();
                int param = buf.readVarInt();
                if (group != null) group.blockEntities().clientEvent(cell, type, param);
            }
            case BLOCK_ENTITY -> {
                BlockGroupEntity group = group(buf.readVarInt());
                int cell = buf.readVarInt();
                CompoundTag tag = buf.readNbt();
                // A null tag from readNbt is skipped, just like a missing group.
                if (group != null && tag != null) group.blockEntities().clientLoad(cell, tag);
            }
            // Player id first, then group id and the three floats, matching the order
            // sendEntityAnchor writes them.
            case ENTITY_ANCHOR -> RiderAnchors.clientAnchor(buf.readVarInt(), buf.readVarInt(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat());
            default -> {}
        }
    }
}
