// Stand-in for Minecraft's BlockState: one state of a block, shared (compare with ==); saved as
// {Name: block id, Properties: {name: value}}.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Saves a state as its block's registry id and each property's value name, leaving out an empty
 * Properties tag; loading starts from the block's default state and keeps the default for any
 * value that is missing or does not parse.
 */
public class BlockState extends BlockBehaviour.BlockStateBase {
    public static final Codec<BlockState> CODEC = Codec.of(BlockState::save, tag -> tag instanceof CompoundTag c
            ? c.getString("Name").map(Identifier::tryParse).flatMap(BuiltInRegistries.BLOCK::getOptional)
                    .map(block -> load(block, c.getCompoundOrEmpty("Properties")))
            : Optional.empty());

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() {
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CompoundTag save(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag properties = new CompoundTag();
        state.getValues().forEach((p, v) -> properties.putString(p.getName(), ((Property) p).getName(v)));
        if (!properties.isEmpty()) tag.put("Properties", properties);
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState load(Block block, CompoundTag properties) {
        BlockState state = block.defaultBlockState();
        for (Property<?> p : state.getValues().keySet()) {
            Optional<? extends Comparable<?>> value = p.getValue(properties.getStringOr(p.getName(), ""));
            if (value.isPresent()) state = state.setValue((Property) p, (Comparable) value.get());
        }
        return state;
    }
}
