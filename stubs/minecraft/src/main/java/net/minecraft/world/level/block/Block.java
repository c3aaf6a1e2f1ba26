// Stand-in for Minecraft's Block: a kind of block with its states (every combination of its
// properties' values), global state ids, drops and physical traits.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Builds every state in the constructor, one per combination of property values, and numbers
 * states globally in the order blocks are constructed. getDrops ignores loot tables, the breaker
 * and the tool, giving one stack of the block's item, or nothing when the block has no item.
 * getName returns a literal English name built from the registry id, where Minecraft returns a
 * translatable component.
 */
public class Block extends BlockBehaviour {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    private static final List<BlockState> BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new java.util.IdentityHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(Properties properties, Property<?>... stateProperties) {
        super(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(Map.of());
        for (Property<?> property : stateProperties) {
            List<Map<Property<?>, Comparable<?>>> more = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(combo);
                    next.put(property, value);
                    more.add(next);
                }
            }
            combos = more;
        }
        synchronized (BY_ID) {
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                BlockState state = new BlockState(this, java.util.Collections.unmodifiableMap(combo));
                states.put(combo, state);
                IDS.put(state, BY_ID.size());
                BY_ID.add(state);
                if (defaultState == null) defaultState = state;
            }
        }
    }

    public static int getId(BlockState state) {
        synchronized (BY_ID) {
            return state == null ? 0 : IDS.getOrDefault(state, 0);
        }
    }

    public static BlockState stateById(int id) {
        synchronized (BY_ID) {
            return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : Blocks.AIR.defaultBlockState();
        }
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be) {
        Item item = Item.byBlock(state.getBlock());
        return item == null ? List.of() : List.of(new ItemStack(item));
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be,
            Entity breaker, ItemStack tool) {
        return getDrops(state, level, pos, be);
    }

    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** This block's state with the given property value and the other values of from. */
    public <T extends Comparable<T>> BlockState stateWith(BlockState from, Property<T> property, T value) {
        if (!from.hasProperty(property)) throw new IllegalArgumentException("No property " + property + " on " + this);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(from.getValues());
        values.put(property, value);
        BlockState state = states.get(values);
        if (state == null) throw new IllegalArgumentException(value + " is not a value of " + property);
        return state;
    }

    /** The default state with each property value of other that this block also has. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState withPropertiesOf(BlockState other) {
        BlockState state = defaultState;
        for (Map.Entry<Property<?>, Comparable<?>> e : other.getValues().entrySet()) {
            if (state.hasProperty(e.getKey())) state = state.setValue((Property) e.getKey(), (Comparable) e.getValue());
        }
        return state;
    }

    public float getFriction() {
        return friction;
    }

    public float defaultDestroyTime() {
        return destroyTime;
    }

    public float getExplosionResistance() {
        return explosionResistance;
    }

    /** The block's English name, made from its id ("oak_planks" is "Oak Planks"). */
    public Component getName() {
        StringBuilder name = new StringBuilder();
        for (String word : BuiltInRegistries.BLOCK.getKey(this).getPath().split("_")) {
            if (!word.isEmpty()) name.append(name.length() > 0 ? " " : "")
                    .append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
