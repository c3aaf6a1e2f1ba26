// Stand-in for Minecraft: a block argument, "stone" or "minecraft:stone", looked up in the block
// registry, optionally with properties: "oak_log[axis=x]".
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Optional;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateArgument implements ArgumentType<BlockInput> {
    private static final SimpleCommandExceptionType EXPECTED = new SimpleCommandExceptionType(Component.literal("Expected a block"));
    private static final DynamicCommandExceptionType UNKNOWN =
            new DynamicCommandExceptionType(id -> Component.literal("Unknown block type '" + id + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_PROPERTY =
            new DynamicCommandExceptionType(text -> Component.literal(String.valueOf(text)));

    private BlockStateArgument() {
    }

    public static BlockStateArgument block(CommandBuildContext context) {
        return new BlockStateArgument();
    }

    public static BlockInput getBlock(CommandContext<?> context, String name) {
        return context.getArgument(name, BlockInput.class);
    }

    @Override
    public BlockInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = word(reader);
        if (text.isEmpty()) throw EXPECTED.createWithContext(reader);
        Identifier id = Identifier.tryParse(text);
        if (id == null || BuiltInRegistries.BLOCK.getOptional(id).isEmpty()) {
            reader.setCursor(start);
            throw UNKNOWN.createWithContext(reader, text);
        }
        BlockState state = BuiltInRegistries.BLOCK.getOptional(id).get().defaultBlockState();
        if (reader.canRead() && reader.peek() == '[') {
            // A property named twice keeps its last value here, where Minecraft refuses it, and
            // empty brackets fail as an unknown property.
            do {
                reader.skip();
                state = property(reader, state, text);
            } while (reader.canRead() && reader.peek() == ',');
            reader.expect(']');
        }
        return new BlockInput(state);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState property(StringReader reader, BlockState state, String block) throws CommandSyntaxException {
        int start = reader.getCursor();
        String name = word(reader);
        Property property = state.getValues().keySet().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
        if (property == null) {
            reader.setCursor(start);
            throw UNKNOWN_PROPERTY.createWithContext(reader, block + " has no property '" + name + "'");
        }
        reader.expect('=');
        start = reader.getCursor();
        String value = word(reader);
        Optional<Comparable> parsed = property.getValue(value);
        if (parsed.isEmpty()) {
            reader.setCursor(start);
            throw UNKNOWN_PROPERTY.createWithContext(reader, block + " property '" + name + "' cannot be '" + value + "'");
        }
        return state.setValue(property, parsed.get());
    }

    private static String word(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_-.:/".indexOf(reader.peek()) >= 0) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }
}
