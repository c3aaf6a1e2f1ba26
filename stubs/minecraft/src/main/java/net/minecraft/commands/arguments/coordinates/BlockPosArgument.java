// Stand-in for Minecraft: a block position argument "x y z" of whole numbers, each absolute or
// "~"-relative ("~n" may be fractional; the sum is floored).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public final class BlockPosArgument implements ArgumentType<Coordinates> {
    private static final SimpleCommandExceptionType OUT_OF_WORLD =
            new SimpleCommandExceptionType(Component.literal("That position is out of this world!"));
    private static final SimpleCommandExceptionType NOT_LOADED =
            new SimpleCommandExceptionType(Component.literal("That position is not loaded"));

    private BlockPosArgument() {
    }

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /** The position, refused when it lies outside the level's build height or its loaded area. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
        Level level = context.getSource().getLevel();
        if (level.isOutsideBuildHeight(pos)) throw OUT_OF_WORLD.create();
        if (!level.isLoaded(pos)) throw NOT_LOADED.create();
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return Coordinates.parse(reader, true);
    }
}
