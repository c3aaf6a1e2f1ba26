/*
 * Keeps a process-wide map from an id string to a Model, so client code can find the geometry
 * builder for a cell by reading the "id" entry of that cell's NBT. Models are added with register
 * and fetched with forData. A found Model then emits its quads one at a time through a Sink, each
 * with three brightness values and a shade flag.
 */
package com.brarira.zarith.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Registry of {@link Model} renderers keyed by the "id" string carried in a cell's NBT. */
public final class CellModels {

    /**
     * A concurrent map lets register and forData run on different threads. Registering an id a
     * second time replaces the earlier model.
     */
    private static final Map<String, Model> MODELS = new ConcurrentHashMap<>();

    private CellModels() {}

    /** Register a model builder under {@code id}. */
    public static void register(String id, Model model) {
        MODELS.put(id, model);
    }

    /** Look up the model for a cell's carried NBT, or null if none is registered. */
    static Model forData(CompoundTag data) {
        // The isEmpty check avoids reading the tag at all while nothing is registered. A tag with
        // no "id" entry is looked up under getStringOr's fallback value instead of failing.
        if (data == null || MODELS.isEmpty()) return null;
        return MODELS.get(data.getStringOr("id", ""));
    }

    /** Receives one quad plus three brightness values and a shade flag. */
    public interface Sink {
        void quad(BakedQuad quad, float b0, float b1, float b2, boolean shade);
    }

    /**
     * Builds cell geometry from the cell's NBT, client-side.
     *
     * @param state     the cell's block state
     * @param data      the cell's NBT
     * @param level     the world
     * @param occupied  tests whether a position is occupied
     * @param origin    the origin position
     * @param sink      where to emit quads
     * @return the builder's result flag
     */
    public interface Model {
        boolean build(BlockState state, CompoundTag data, BlockGetter level,
                      Predicate<BlockPos> occupied, BlockPos origin, Sink sink);
    }
}
