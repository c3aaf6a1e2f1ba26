// Stand-in for Minecraft: an NBT array of longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public record LongArrayTag(long[] value) implements Tag {
    @Override
    public byte getId() {
        return LONG_ARRAY;
    }

    @Override
    public Tag copy() {
        return new LongArrayTag(value.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (long v : value) out.writeLong(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag t && Arrays.equals(t.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    /**
     * Prints as [1, 2, 3], not Minecraft's SNBT [L;1L,2L,3L].
     */
    @Override
    public String toString() {
        return Arrays.toString(value);
    }
}
