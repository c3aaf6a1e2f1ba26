// Stand-in for Minecraft: an NBT tag, written and read in the binary NBT layout.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte END = 0, BYTE = 1, INT = 3, FLOAT = 5, DOUBLE = 6, STRING = 8, LIST = 9,
            COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    byte getId();

    Tag copy();

    /** Writes the payload (no type byte, no name). */
    void write(DataOutput out) throws IOException;

    static Tag read(byte id, DataInput in) throws IOException {
        switch (id) {
            case BYTE: return ByteTag.valueOf(in.readByte());
            case INT: return IntTag.valueOf(in.readInt());
            case FLOAT: return FloatTag.valueOf(in.readFloat());
            case DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case STRING: return StringTag.valueOf(in.readUTF());
            case LIST: return ListTag.readPayload(in);
            case COMPOUND: return CompoundTag.readPayload(in);
            case INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            // Short (2), long (4) and byte-array (7) tags land here and throw, while Minecraft
            // reads all three.
            default: throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
