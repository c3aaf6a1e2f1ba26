// Stand-in for Minecraft: reads and writes over a netty ByteBuf (whose indices it moves), with
// var-ints (7 bits a byte, low group first), length-prefixed arrays and binary NBT.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/**
 * Wraps a netty ByteBuf instead of extending it as Minecraft's FriendlyByteBuf does, so ByteBuf
 * methods cannot be called on it directly.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        source.readBytes(into);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        source.writeBoolean(v);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeByte(int v) {
        source.writeByte(v);
        return this;
    }

    public short readShort() {
        return source.readShort();
    }

    public FriendlyByteBuf writeShort(int v) {
        source.writeShort(v);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeLong(long v) {
        source.writeLong(v);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeFloat(float v) {
        source.writeFloat(v);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public FriendlyByteBuf writeDouble(double v) {
        source.writeDouble(v);
        return this;
    }

    public int readVarInt() {
        return (int) readVar(5);
    }

    public FriendlyByteBuf writeVarInt(int v) {
        return writeVar(v & 0xFFFFFFFFL);
    }

    public long readVarLong() {
        return readVar(10);
    }

    public FriendlyByteBuf writeVarLong(long v) {
        return writeVar(v);
    }

    private long readVar(int maxBytes) {
        long value = 0;
        for (int i = 0; ; i++) {
            if (i == maxBytes) throw new IllegalStateException("Var-int longer than " + maxBytes + " bytes");
            byte b = source.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if (b >= 0) return value;
        }
    }

    private FriendlyByteBuf writeVar(long v) {
        while ((v & ~0x7FL) != 0) {
            source.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        source.writeByte((int) v);
        return this;
    }

    /** A count read from the buffer, refused when the buffer cannot hold that many items of itemBytes. */
    private int readCount(int itemBytes) {
        int n = readVarInt();
        // Throws IllegalStateException where Minecraft throws netty's DecoderException for an
        // array longer than the readable bytes, so code catching DecoderException will not see
        // this failure.
        if (n < 0 || (long) n * itemBytes > source.readableBytes())
            throw new IllegalStateException("Array of " + n + " items runs past the buffer's " + source.readableBytes() + " bytes");
        return n;
    }

    public byte[] readByteArray() {
        byte[] a = new byte[readCount(1)];
        source.readBytes(a);
        return a;
    }

    public FriendlyByteBuf writeByteArray(byte[] a) {
        writeVarInt(a.length);
        source.writeBytes(a);
        return this;
    }

    /** An id as its UTF-8 text, length first (for the loader stand-ins' payload routing). */
    public Identifier readIdentifier() {
        return Identifier.parse(new String(readByteArray(), StandardCharsets.UTF_8));
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeByteArray(id.toString().getBytes(StandardCharsets.UTF_8));
    }

    public int[] readVarIntArray() {
        int[] a = new int[readCount(1)];
        for (int i = 0; i < a.length; i++) a[i] = readVarInt();
        return a;
    }

    public FriendlyByteBuf writeVarIntArray(int[] a) {
        writeVarInt(a.length);
        for (int v : a) writeVarInt(v);
        return this;
    }

    public long[] readLongArray() {
        long[] a = new long[readCount(8)];
        for (int i = 0; i < a.length; i++) a[i] = source.readLong();
        return a;
    }

    public FriendlyByteBuf writeLongArray(long[] a) {
        writeVarInt(a.length);
        for (long v : a) source.writeLong(v);
        return this;
    }

    /** A tag's type byte and payload; null is written as an end tag. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        try (ByteBufOutputStream out = new ByteBufOutputStream(source)) {
            out.writeByte(tag == null ? Tag.END : tag.getId());
            if (tag != null) tag.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** The compound written by writeNbt, or null for an end tag. */
    public CompoundTag readNbt() {
        // Reads with no size limit, unlike Minecraft, which reads network NBT through a 2 MiB
        // NbtAccounter and throws past it.
        try (ByteBufInputStream in = new ByteBufInputStream(source)) {
            byte id = in.readByte();
            if (id == Tag.END) return null;
            if (Tag.read(id, in) instanceof CompoundTag tag) return tag;
            throw new IllegalStateException("Expected a compound tag, got type " + id);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
