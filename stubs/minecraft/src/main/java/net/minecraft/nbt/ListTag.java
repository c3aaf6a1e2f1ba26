// Stand-in for Minecraft: an NBT list of tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() {
        return LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.list.add(t.copy());
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? END : list.get(0).getId());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    /**
     * Reads with no NbtAccounter, so unlike Minecraft's loader it puts no depth or byte limit on
     * the list or its elements.
     */
    static ListTag readPayload(DataInput in) throws IOException {
        byte id = in.readByte();
        ListTag tag = new ListTag();
        for (int i = 0, n = in.readInt(); i < n; i++) tag.list.add(Tag.read(id, in));
        return tag;
    }

    private Tag check(Tag t) {
        if (!list.isEmpty() && list.get(0).getId() != t.getId())
            throw new IllegalArgumentException("ListTag of type " + list.get(0).getId() + " cannot hold " + t.getId());
        return t;
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public Tag set(int i, Tag t) {
        return list.set(i, list.size() == 1 ? t : check(t));
    }

    @Override
    public void add(int i, Tag t) {
        list.add(i, check(t));
    }

    @Override
    public Tag remove(int i) {
        return list.remove(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    public float getFloatOr(int i, float fallback) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.box().floatValue() : fallback;
    }

    public double getDoubleOr(int i, double fallback) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.box().doubleValue() : fallback;
    }

    public CompoundTag getCompoundOrEmpty(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }
}
