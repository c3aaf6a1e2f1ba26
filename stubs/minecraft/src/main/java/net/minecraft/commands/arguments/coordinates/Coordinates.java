// Stand-in for Minecraft: three parsed coordinates, each absolute or relative ("~", "~n") to the
// position of the command's source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public record Coordinates(double[] values, boolean[] relative) {
    private static final SimpleCommandExceptionType INCOMPLETE =
            new SimpleCommandExceptionType(Component.literal("Incomplete (expected 3 coordinates)"));

    /** Reads "x y z"; absolute values must be whole numbers when integers is set. */
    static Coordinates parse(StringReader reader, boolean integers) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw INCOMPLETE.createWithContext(reader);
                reader.skip();
            }
            if (!reader.canRead()) throw INCOMPLETE.createWithContext(reader);
            if (reader.peek() == '~') {
                relative[i] = true;
                reader.skip();
                if (reader.canRead() && reader.peek() != ' ') values[i] = reader.readDouble();
            } else {
                int start = reader.getCursor();
                values[i] = integers ? reader.readInt() : reader.readDouble();
                // A whole x or z of a position names the block's centre, as the game reads it.
                if (!integers && i != 1 && reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0) {
                    values[i] += 0.5;
                }
            }
        }
        return new Coordinates(values, relative);
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(values[0] + (relative[0] ? at.x : 0), values[1] + (relative[1] ? at.y : 0),
                values[2] + (relative[2] ? at.z : 0));
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 at = getPosition(source);
        return BlockPos.containing(at.x, at.y, at.z);
    }
}
