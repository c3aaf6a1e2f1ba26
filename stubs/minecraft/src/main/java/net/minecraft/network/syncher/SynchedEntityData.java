// Stand-in for Minecraft: an entity's synced values by accessor id. Changes are tracked so a
// server can pack the dirty ones and a client copy can assign them.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final SyncedDataHolder holder;
    private final Item<?>[] items;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder holder, Item<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    /** The next id for owner: one past the last id of owner or its nearest superclass with ids. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner,
                                                                  EntityDataSerializer<T> serializer) {
        int id = lastId(owner) + 1;
        LAST_ID.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static synchronized int lastId(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Integer id = LAST_ID.get(c);
            if (id != null) return id;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private <T> Item<T> item(EntityDataAccessor<T> accessor) {
        return (Item<T>) items[accessor.id()];
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        Item<T> item = item(accessor);
        if (Objects.equals(item.value, value)) return;
        item.value = value;
        item.dirty = dirty = true;
        holder.onSyncedDataUpdated(accessor);
    }

    /** The values changed since the last call (clearing their marks), or null when none. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        dirty = false;
        List<DataValue<?>> out = new ArrayList<>();
        for (Item<?> item : items) {
            if (item.dirty) {
                item.dirty = false;
                out.add(item.pack());
            }
        }
        return out;
    }

    /** The values that differ from their defaults, or null when none (what a new watcher needs). */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (Item<?> item : items) if (!Objects.equals(item.value, item.initial)) out.add(item.pack());
        return out.isEmpty() ? null : out;
    }

    /** Takes values packed by another copy, telling the holder of each. */
    @SuppressWarnings("unchecked")
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            Item<Object> item = (Item<Object>) items[v.id()];
            if (item.accessor.serializer() != v.serializer())
                throw new IllegalStateException("Synced value " + v.id() + " has another serializer");
            item.value = v.value();
            holder.onSyncedDataUpdated(item.accessor);
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    private static final class Item<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        Item(EntityDataAccessor<T> accessor, T initial) {
            this.accessor = accessor;
            this.initial = this.value = initial;
        }

        DataValue<T> pack() {
            return new DataValue<>(accessor.id(), accessor.serializer(), value);
        }
    }

    /** Collects each accessor's default value; build() wants every id of the holder's class chain. */
    public static class Builder {
        private final SyncedDataHolder holder;
        private final Item<?>[] items;

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
            this.items = new Item<?>[lastId(holder.getClass()) + 1];
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items[accessor.id()] != null) throw new IllegalArgumentException("Synced value " + accessor.id() + " defined twice");
            items[accessor.id()] = new Item<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            for (int i = 0; i < items.length; i++)
                if (items[i] == null) throw new IllegalStateException("Synced value " + i + " of " + holder.getClass().getName() + " has no default");
            return new SynchedEntityData(holder, items);
        }
    }
}
