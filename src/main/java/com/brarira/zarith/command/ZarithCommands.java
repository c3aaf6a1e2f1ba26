/*
 * Registers the operator-only /zarith command tree and runs each subcommand against the physics of
 * the level the command was sent from. Most handlers first call space() to confirm a physics space
 * exists for that level, then check their arguments, then hand the real work to
 * PhysicsBlockEntity, Contraptions, Links, Grabs or the PhysicsSpace itself, and finally report
 * back through sendSuccess or sendFailure. A shared trailing flags argument is parsed into bits
 * that pass unchanged to the spawning helpers and are echoed back by describe(). Each handler
 * returns a count or 0/1, which becomes the command's numeric result.
 */
package com.brarira.zarith.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.brarira.zarith.ZarithEntities;
import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;
import com.brarira.zarith.core.jolt.ZarithJolt;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.entity.PhysicsBlockEntity;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.physics.Grabs;
import com.brarira.zarith.physics.LevelPhysics;
import com.brarira.zarith.physics.Links;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members; the dispatcher calls register once and every handler is a method
 * reference or lambda inside the tree built there.
 */
public final class ZarithCommands {
    /** Cap on the blocks {@code /zarith physicify} converts in one call. */
    private static final int MAX_PHYSICIFY = 4096;

    /**
     * Canonical flag words offered as tab completions; flags(CommandContext) also accepts aliases
     * that are never suggested.
     */
    private static final String[] FLAGS = { "collision", "float", "loose" };

    /**
     * Thrown whenever the chosen or default block state is air, since an air block has no shape to
     * simulate.
     */
    private static final SimpleCommandExceptionType NOT_A_BLOCK =
            new SimpleCommandExceptionType(Component.literal("That block has nothing to simulate."));

    /**
     * Reports the first unrecognised word from the flags string, so one bad word rejects the whole
     * command.
     */
    private static final DynamicCommandExceptionType UNKNOWN_FLAG = new DynamicCommandExceptionType(flag ->
            Component.literal("Unknown flag '" + flag + "'; use collision, float and/or loose"));

    /**
     * Not instantiable; every member is static.
     */
    private ZarithCommands() {
    }

    /**
     * The whole tree sits under a gamemaster permission check on the root literal, so no
     * subcommand is reachable below that level, and bare /zarith runs the same stats handler as
     * /zarith stats. Optional arguments are modelled as nested nodes that each carry their own
     * executes, filling in defaults for what was not typed; for example /zarith spawn stone uses
     * count 1, flags 0 and a point three blocks ahead of the eyes. Every flags() node comes last
     * on its branch because a greedy string swallows the rest of the input.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.literal("zarith")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ZarithCommands::stats)
                .then(Commands.literal("spawn")
                        .then(Commands.argument("block", BlockStateArgument.block(context))
                                .executes(c -> spawn(c, inFront(c.getSource()), 1, 0))
                                .then(Commands.argument("pos", Vec3Argument.vec3())
                                        .executes(c -> spawn(c, Vec3Argument.getVec3(c, "pos"), 1, 0))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                                .executes(c -> spawn(c, Vec3Argument.getVec3(c, "pos"),
                                                        IntegerArgumentType.getInteger(c, "count"), 0))
                                                .then(flags()
                                                        .executes(c -> spawn(c, Vec3Argument.getVec3(c, "pos"),
                                                                IntegerArgumentType.getInteger(c, "count"), flags(c)))))
                                        .then(flags()
                                                .executes(c -> spawn(c, Vec3Argument.getVec3(c, "pos"), 1, flags(c)))))
                                .then(flags()
                                        .executes(c -> spawn(c,
                                                inFront(c.getSource()), 1, flags(c))))))
                .then(Commands.literal("physicify")
                        .then(Commands.argument("from", BlockPosArgument.blockPos())
                                .then(Commands.argument("to", BlockPosArgument.blockPos())
                                        .executes(c -> physicify(c, 0))
                                        .then(flags()
                                                .executes(c -> physicify(c, flags(c)))))))
                .then(Commands.literal("assemble")
                        .then(Commands.argument("from", BlockPosArgument.blockPos())
                                .then(Commands.argument("to", BlockPosArgument.blockPos())
                                        .executes(c -> assemble(c, 0))
                                        .then(flags()
                                                .executes(c -> assemble(c, flags(c)))))))
                .then(Commands.literal("rope")
                        .then(Commands.argument("from", Vec3Argument.vec3())
                                .then(Commands.argument("to", Vec3Argument.vec3())
                                        .executes(c -> rope(c, null, 0))
                                        .then(Commands.argument("block", BlockStateArgument.block(context))
                                                .executes(c -> rope(c,
                                                        BlockStateArgument.getBlock(c, "block").getState(), 0))
                                                .then(flags()
                                                        .executes(c -> rope(c,
                                                                BlockStateArgument.getBlock(c, "block").getState(),
                                                                flags(c))))))))
                .then(Commands.literal("cloth")
                        .executes(c -> cloth(c, 4, 4, null, 0))
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 16))
                                .then(Commands.argument("height", IntegerArgumentType.integer(1, 16))
                                        .executes(c -> cloth(c, IntegerArgumentType.getInteger(c, "width"),
                                                IntegerArgumentType.getInteger(c, "height"), null, 0))
                                        .then(Commands.argument("block", BlockStateArgument.block(context))
                                                .executes(c -> cloth(c, IntegerArgumentType.getInteger(c, "width"),
                                                        IntegerArgumentType.getInteger(c, "height"),
                                                        BlockStateArgument.getBlock(c, "block").getState(), 0))
                                                .then(flags()
                                                        .executes(c -> cloth(c, IntegerArgumentType.getInteger(c, "width"),
                                                                IntegerArgumentType.getInteger(c, "height"),
                                                                BlockStateArgument.getBlock(c, "block").getState(), flags(c))))))))
                .then(Commands.literal("car")
                        .executes(c -> car(c, null, false))
                        .then(Commands.literal("manual")
                                .executes(c -> car(c, null, true))
                                .then(Commands.argument("block", BlockStateArgument.block(context))
                                        .executes(c -> car(c, BlockStateArgument.getBlock(c, "block").getState(), true))))
                        .then(Commands.argument("block", BlockStateArgument.block(context))
                                .executes(c -> car(c, BlockStateArgument.getBlock(c, "block").getState(), false))))
                .then(Commands.literal("motorcycle")
                        .executes(c -> motorcycle(c, null))
                        .then(Commands.argument("block", BlockStateArgument.block(context))
                                .executes(c -> motorcycle(c, BlockStateArgument.getBlock(c, "block").getState()))))
                .then(link())
                .then(Commands.literal("drag")
                        .executes(c -> drag(c, null))
                        .then(Commands.literal("on").executes(c -> drag(c, true)))
                        .then(Commands.literal("off").executes(c -> drag(c, false))))
                .then(Commands.literal("explode")
                        .executes(c -> explode(c, c.getSource().getPosition(), 6f, 12f))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(c -> explode(c, Vec3Argument.getVec3(c, "pos"), 6f, 12f))
                                .then(Commands.argument("radius", FloatArgumentType.floatArg(0.5f, 64f))
                                        .executes(c -> explode(c, Vec3Argument.getVec3(c, "pos"),
                                                FloatArgumentType.getFloat(c, "radius"), 12f))
                                        .then(Commands.argument("strength", FloatArgumentType.floatArg(0f, 100f))
                                                .executes(c -> explode(c, Vec3Argument.getVec3(c, "pos"),
                                                        FloatArgumentType.getFloat(c, "radius"),
                                                        FloatArgumentType.getFloat(c, "strength")))))))
                .then(Commands.literal("ignite")
                        .executes(c -> ignite(c, 3f))
                        .then(Commands.argument("radius", FloatArgumentType.floatArg(0.5f, 64f))
                                .executes(c -> ignite(c, FloatArgumentType.getFloat(c, "radius")))))
                .then(Commands.literal("gravity")
                        .then(Commands.literal("reset").executes(c -> gravity(c, 0f, -9.81f, 0f)))
                        .then(Commands.argument("x", FloatArgumentType.floatArg(-100f, 100f))
                                .then(Commands.argument("y", FloatArgumentType.floatArg(-100f, 100f))
                                        .then(Commands.argument("z", FloatArgumentType.floatArg(-100f, 100f))
                                                .executes(c -> gravity(c, FloatArgumentType.getFloat(c, "x"),
                                                        FloatArgumentType.getFloat(c, "y"),
                                                        FloatArgumentType.getFloat(c, "z")))))))
                .then(Commands.literal("pause").executes(c -> pause(c, true)))
                .then(Commands.literal("resume").executes(c -> pause(c, false)))
                .then(Commands.literal("clear")
                        .executes(c -> clear(c, -1f))
                        .then(Commands.argument("radius", FloatArgumentType.floatArg(1f))
                                .executes(c -> clear(c, FloatArgumentType.getFloat(c, "radius")))))
                .then(Commands.literal("stats").executes(ZarithCommands::stats)));
    }

    // ======== flags ========

    /**
     * The shared trailing {@code flags} argument, offering
     * {@link #suggestFlags suggestions} as the player types. Parsing is done by
     * {@link #flags(CommandContext)}.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> flags() {
        // greedyString takes everything to the end of the line, so several space-separated flag
        // words arrive as one string.
        return Commands.argument("flags", StringArgumentType.greedyString())
                .suggests(ZarithCommands::suggestFlags);
    }

    private static CompletableFuture<Suggestions> suggestFlags(CommandContext<CommandSourceStack> c,
                                                               SuggestionsBuilder builder) {
        // Suggestions work on the last partial word only. For remaining text "collision fl",
        // lastIndexOf(' ') is 9, so the offset builder starts 10 characters in and typed is "fl",
        // which suggests "float". With no space, lastIndexOf gives -1 and the offset stays at the
        // start.
        String remaining = builder.getRemaining();
        SuggestionsBuilder last = builder.createOffset(builder.getStart() + remaining.lastIndexOf(' ') + 1);
        String typed = last.getRemaining().toLowerCase(Locale.ROOT);
        for (String flag : FLAGS) {
            // A flag already typed in full and followed by a space is not offered again. A word
            // still being typed at the end has no trailing space, so it is still suggested.
            if (flag.startsWith(typed) && !remaining.contains(flag + " ")) {
                last.suggest(flag);
            }
        }
        return last.buildFuture();
    }

    /**
     * Parses the {@code collision} / {@code float} / {@code loose} words and
     * their aliases into flag bits. Unknown words throw rather than be
     * silently dropped.
     */
    private static int flags(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Example: "Solid  FLOATING solid" lowercases to "solid  floating solid", splits on runs
        // of whitespace into three words and yields COLLISION | FLOATS; repeating a word just ORs
        // the same bit again.
        int flags = 0;
        for (String word : StringArgumentType.getString(c, "flags").trim()
                .toLowerCase(Locale.ROOT).split("\\s+")) {
            switch (word) {
                // An empty or all-blank flags string trims to "" and splits into a single empty
                // word, which sets no bits, so the result is 0.
                case "" -> {
                }
                case "collision", "collide", "solid" -> flags |= PhysicsBlockEntity.COLLISION;
                case "float", "floats", "floating" -> flags |= PhysicsBlockEntity.FLOATS;
                // LOOSE comes from Contraptions, not from PhysicsBlockEntity, yet it shares the
                // same int, so the bit values of the two classes must not overlap.
                case "loose", "free" -> flags |= Contraptions.LOOSE;
                default -> throw UNKNOWN_FLAG.create(word);
            }
        }
        return flags;
    }

    /** {@code " (solid, floating, loose)"} for a command's reply - empty for no flags. */
    private static String describe(int flags) {
        // Words always appear in the fixed order solid, floating, loose, whatever order the player
        // typed them in.
        if (flags == 0) return "";
        List<String> words = new ArrayList<>();
        if ((flags & PhysicsBlockEntity.COLLISION) != 0) words.add("solid");
        if ((flags & PhysicsBlockEntity.FLOATS) != 0) words.add("floating");
        if ((flags & Contraptions.LOOSE) != 0) words.add("loose");
        return " (" + String.join(", ", words) + ")";
    }

    // ======== shared pieces ========

    private static PhysicsSpace space(CommandSourceStack source) throws CommandSyntaxException {
        // Throws a command syntax error carrying ZarithJolt's failure reason when LevelPhysics has
        // no space for the level, which aborts the calling handler before it changes anything.
        // Several callers call this only for that check and ignore the returned space.
        PhysicsSpace space = LevelPhysics.get(source.getLevel());
        if (space == null) {
            throw new SimpleCommandExceptionType(Component.literal("Jolt physics is unavailable on this server: "
                    + ZarithJolt.failureReason())).create();
        }
        return space;
    }

    /** A point a short swing in front of whoever ran the command. */
    private static Vec3 inFront(CommandSourceStack source) {
        // With no entity behind the source, such as the server console or a command block, the
        // point is the source position itself rather than a spot ahead of it.
        Entity entity = source.getEntity();
        if (entity == null) return source.getPosition();
        // Eye position plus three times the look vector.
        return entity.getEyePosition().add(entity.getLookAngle().scale(3));
    }

    // ======== spawn ========

    private static int spawn(CommandContext<CommandSourceStack> c, Vec3 center, int count,
                             int flags) throws CommandSyntaxException {
        // The physics check runs before the block argument is read, so an unavailable engine is
        // reported ahead of an air block.
        CommandSourceStack source = c.getSource();
        space(source);
        BlockState state = BlockStateArgument.getBlock(c, "block").getState();
        if (state.isAir()) throw NOT_A_BLOCK.create();

        ServerLevel level = source.getLevel();
        // count is held to 1 through 64 by its argument type. Each block sits 1.02 higher than the
        // one below; for count 3 the offsets are 0, 1.02 and 2.04, which leaves a small gap so
        // neighbouring blocks do not start overlapping.
        for (int i = 0; i < count; i++) {
            // A column of them so a stack drops as a pile, not a single block.
            level.addFreshEntity(PhysicsBlockEntity.create(level, state, center.add(0, i * 1.02, 0), flags));
        }
        source.sendSuccess(() -> Component.literal("Spawned " + count + " physics "
                + (count == 1 ? "block" : "blocks") + " of "
                + state.getBlock().getName().getString() + describe(flags)), true);
        // The spawned count becomes the command result.
        return count;
    }

    // ======== physicify ========

    /**
     * Turns every movable block in a box into its own
     * {@link PhysicsBlockEntity}. Blocks that are not movable stay in the
     * world, so the box can be bigger than the build. The box volume is capped
     * at 16384 and the converted blocks at {@link #MAX_PHYSICIFY}.
     */
    private static int physicify(CommandContext<CommandSourceStack> c, int flags) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        space(source);
        ServerLevel level = source.getLevel();

        // getLoadedBlockPos rejects positions in chunks that are not loaded, so the later
        // getBlockState and setBlock calls work on loaded chunks.
        BlockPos from = BlockPosArgument.getLoadedBlockPos(c, "from");
        BlockPos to = BlockPosArgument.getLoadedBlockPos(c, "to");
        // Corners are normalised, so from and to may be given in any order.
        BlockPos min = new BlockPos(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()),
                Math.min(from.getZ(), to.getZ()));
        BlockPos max = new BlockPos(Math.max(from.getX(), to.getX()), Math.max(from.getY(), to.getY()),
                Math.max(from.getZ(), to.getZ()));

        // The product is computed as a long; for a large box the int product of three side lengths
        // could overflow before the limit check. Example: 16 by 16 by 16 gives 4096 and passes,
        // while 32 by 32 by 32 gives 32768 and is refused against the limit of 16384.
        long volume = (long) (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
        if (volume > MAX_PHYSICIFY * 4L) {
            source.sendFailure(Component.literal("That box holds " + volume + " blocks; the limit is "
                    + (MAX_PHYSICIFY * 4)));
            return 0;
        }

        // Collect first, mutate after: the iterator reuses one MutableBlockPos
        // and must not be walked while the world under it is changing.
        List<BlockPos> converted = new ArrayList<>();
        // The scan stops once MAX_PHYSICIFY positions are collected, so in a crowded box the
        // blocks toward the max corner can stay in the world.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockState state = level.getBlockState(pos);
            if (!Contraptions.movable(state)) continue;
            // immutable() copies the position out of the iterator's reused MutableBlockPos;
            // storing pos directly would leave every entry pointing at the last position visited.
            converted.add(pos.immutable());
            if (converted.size() >= MAX_PHYSICIFY) break;
        }
        for (BlockPos pos : converted) {
            // The state is read again at conversion time rather than carried over from the scan.
            BlockState state = level.getBlockState(pos);
            // Only UPDATE_CLIENTS is passed, so clients see the block vanish but neighbours get no
            // block update from the change.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            // Each entity starts at the centre of the cell its block left.
            level.addFreshEntity(PhysicsBlockEntity.create(level, state, Vec3.atCenterOf(pos), flags));
        }
        int count = converted.size();
        source.sendSuccess(() -> Component.literal("Physicified " + count + " blocks"
                + describe(flags)), true);
        return count;
    }

    // ======== link ========

    /**
     * The {@code link} subcommand: bare or {@code off} turns the tool off, and
     * each {@link Links.Mode} gets its own literal.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> link() {
        // Bare link and link off both pass null, which turns the tool off.
        LiteralArgumentBuilder<CommandSourceStack> link = Commands.literal("link")
                .executes(c -> link(c, null))
                .then(Commands.literal("off").executes(c -> link(c, null)));
        // One literal per enum constant, named by its id(), so adding a Links.Mode adds a
        // subcommand with no change here.
        for (Links.Mode mode : Links.Mode.values()) {
            link.then(Commands.literal(mode.id()).executes(c -> link(c, mode)));
        }
        return link;
    }

    // ======== assemble ========

    /**
     * Merges the blocks in a box into one body via
     * {@code Contraptions.assemble}. The box volume is capped at 131072.
     */
    private static int assemble(CommandContext<CommandSourceStack> c, int flags) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        space(source);

        // Same corner normalisation and long volume check as physicify, but scaled from
        // Contraptions.MAX_ASSEMBLE.
        BlockPos from = BlockPosArgument.getLoadedBlockPos(c, "from");
        BlockPos to = BlockPosArgument.getLoadedBlockPos(c, "to");
        BlockPos min = new BlockPos(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()),
                Math.min(from.getZ(), to.getZ()));
        BlockPos max = new BlockPos(Math.max(from.getX(), to.getX()), Math.max(from.getY(), to.getY()),
                Math.max(from.getZ(), to.getZ()));

        long volume = (long) (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
        if (volume > Contraptions.MAX_ASSEMBLE * 4L) {
            source.sendFailure(Component.literal("That box holds " + volume + " blocks; the limit is "
                    + (Contraptions.MAX_ASSEMBLE * 4)));
            return 0;
        }

        // Contraptions.assemble returns how many blocks it merged; 0 is reported as a failure
        // rather than a success.
        int count = Contraptions.assemble(source.getLevel(), min, max, flags);
        if (count == 0) {
            source.sendFailure(Component.literal("Nothing solid in that box to assemble"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Assembled " + count + " blocks into one body"
                + describe(flags)), true);
        return count;
    }

    // ======== ropes / cloth / vehicles / tools ========

    /**
     * Hangs a rope of blocks between two points - iron chain by default, or
     * any block the player names. Its length must be 0.5 to 64 blocks.
     */
    private static int rope(CommandContext<CommandSourceStack> c, BlockState block, int flags) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        space(source);
        Vec3 from = Vec3Argument.getVec3(c, "from");
        Vec3 to = Vec3Argument.getVec3(c, "to");
        // Straight-line distance between the two points, measured before anything is built.
        double length = from.distanceTo(to);
        // Example: from (0,64,0) to (0,64,0.3) is 0.3 long and is refused, with the length printed
        // to one decimal place.
        if (length < 0.5 || length > Contraptions.MAX_ROPE) {
            source.sendFailure(Component.literal("A rope runs 0.5 to 64 blocks; that one would be "
                    + String.format(Locale.ROOT, "%.1f", length)));
            return 0;
        }
        // A null block means the player named none, so the default link block is looked up by name
        // through Contraptions.block.
        BlockState link = block != null ? block : Contraptions.block("iron_chain");
        if (link.isAir()) throw NOT_A_BLOCK.create();
        // The reply counts the links Contraptions.rope reports, using "link" for exactly one.
        int count = Contraptions.rope(source.getLevel(), from, to, link, flags);
        source.sendSuccess(() -> Component.literal("Hung a rope of " + count + " "
                + link.getBlock().getName().getString() + (count == 1 ? " link" : " links")
                + describe(flags)), true);
        return count;
    }

    /**
     * Hangs a cloth in front of the player - white carpet by default, or any
     * block the player names.
     */
    private static int cloth(CommandContext<CommandSourceStack> c, int width, int height,
                             BlockState block, int flags) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        space(source);
        Entity entity = source.getEntity();
        // With no entity behind the source, the facing defaults to +Z.
        Vec3 look = entity != null ? entity.getLookAngle() : new Vec3(0, 0, 1);
        // The look vector is flattened onto the horizontal plane so the cloth hangs level whatever
        // the pitch.
        Vec3 horizontal = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves a horizontal part near zero length; normalising that
        // would not give a usable direction, so +Z is used instead.
        Vec3 across = horizontal.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : horizontal.normalize();
        // The top edge starts three blocks along that direction from the eyes and one block above
        // them.
        Vec3 top = (entity != null ? entity.getEyePosition() : source.getPosition())
                .add(across.scale(3)).add(0, 1, 0);
        BlockState cloth = block != null ? block : Contraptions.block("white_carpet");
        if (cloth.isAir()) throw NOT_A_BLOCK.create();
        // Bare /zarith cloth uses 4 by 4; each side is held to 1 through 16 by its argument type,
        // and the result is whatever count Contraptions.cloth returns.
        int count = Contraptions.cloth(source.getLevel(), top, across, width, height, cloth, flags);
        source.sendSuccess(() -> Component.literal("Hung a " + width + " by " + height + " cloth of "
                + cloth.getBlock().getName().getString() + describe(flags)), true);
        return count;
    }

    /**
     * Drops a car in front of the player - an oak plank body by default, or any
     * block the player names, on black concrete wheels. {@code manual} gives it
     * a gearbox shifted with R and V.
     */
    private static int car(CommandContext<CommandSourceStack> c, BlockState chosen,
                           boolean manual) throws CommandSyntaxException {
        // vehiclePlace also performs the physics check, so an unavailable engine is reported
        // before the body block is checked.
        Vec3[] place = vehiclePlace(c);
        BlockState body = chosen != null ? chosen : Contraptions.block("oak_planks");
        if (body.isAir()) throw NOT_A_BLOCK.create();
        // place[0] is the drop point and place[1] the flattened heading; wheels are always black
        // concrete, and only the body block can be chosen.
        Contraptions.car(c.getSource().getLevel(), place[0], place[1], body,
                Contraptions.block("black_concrete"), manual);
        String gears = manual ? ", R and V to change gear (back is the brake until you shift into reverse)" : "";
        c.getSource().sendSuccess(() -> Component.literal("Spawned a car: right-click it to get in, WASD to drive, jump for the handbrake"
                + gears + ", sneak to get out"), true);
        // A single vehicle is spawned per call, so the result is fixed at 1.
        return 1;
    }

    /**
     * Drops a motorcycle in front of the player - an oak plank body by default,
     * or any block the player names, on black concrete wheels.
     */
    private static int motorcycle(CommandContext<CommandSourceStack> c, BlockState chosen) throws CommandSyntaxException {
        // Same placement and body rules as car, with no manual-gearbox option.
        Vec3[] place = vehiclePlace(c);
        BlockState body = chosen != null ? chosen : Contraptions.block("oak_planks");
        if (body.isAir()) throw NOT_A_BLOCK.create();
        Contraptions.motorcycle(c.getSource().getLevel(), place[0], place[1], body,
                Contraptions.block("black_concrete"));
        c.getSource().sendSuccess(() -> Component.literal("Spawned a motorcycle: right-click it to get in, WASD to ride, jump for the handbrake, sneak to get out"), true);
        return 1;
    }

    /** The place a vehicle drops and its heading: five blocks ahead of the player along the flattened look direction. */
    private static Vec3[] vehiclePlace(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Unlike cloth, the offset starts from the entity's feet position, not its eyes, so the
        // vehicle lands five blocks ahead on the ground.
        CommandSourceStack source = c.getSource();
        space(source);
        Entity entity = source.getEntity();
        Vec3 look = entity != null ? entity.getLookAngle() : new Vec3(0, 0, 1);
        Vec3 horizontal = new Vec3(look.x, 0, look.z);
        // Looking straight up or down falls back to +Z, as in cloth.
        Vec3 across = horizontal.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : horizontal.normalize();
        Vec3 at = (entity != null ? entity.position() : source.getPosition()).add(across.scale(5));
        // Index 0 is the position and index 1 the heading; car and motorcycle read them in that
        // order.
        return new Vec3[]{at, across};
    }

    /**
     * Sets the player's link tool mode, or turns it off for {@code null}.
     * Turning it on switches the drag tool off.
     */
    private static int link(CommandContext<CommandSourceStack> c, Links.Mode mode) throws CommandSyntaxException {
        // Throws when the source is not a player, because the tool mode is stored per player.
        ServerPlayer player = c.getSource().getPlayerOrException();
        // Only switching a mode on clears the drag tool; turning the link tool off leaves drag as
        // it was.
        if (mode != null && Grabs.isEnabled(player)) Grabs.setEnabled(player, false);
        Links.setMode(player, mode);
        String text = mode == null ? "Link tool off"
                : mode == Links.Mode.UNLINK
                ? "Unlink: right-click a physics object to drop every joint on it"
                : "Link (" + mode.id() + "): right-click one physics object, then another; sneak-right-click pins one to the world";
        // The final false keeps the reply to the sender rather than broadcasting it to other
        // operators.
        c.getSource().sendSuccess(() -> Component.literal(text), false);
        // Result is 0 when the tool is turned off and 1 when a mode is set.
        return mode == null ? 0 : 1;
    }

    /**
     * The drag tool: toggles by default; {@code on} and {@code off} set it
     * explicitly. Turning it on switches the link tool off.
     */
    private static int drag(CommandContext<CommandSourceStack> c, Boolean on) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        // A null Boolean means no on or off word was typed, so the current state is flipped.
        boolean enable = on != null ? on : !Grabs.isEnabled(player);
        if (enable) Links.setMode(player, null); // the two tools don't share a right-click
        // The link tool is cleared before drag is enabled; disabling drag leaves the link tool
        // untouched.
        Grabs.setEnabled(player, enable);
        c.getSource().sendSuccess(() -> Component.literal(enable
                ? "Drag on: right-click a physics block to pick it up, right-click anywhere to drop it, left-click to throw, sneak to reel in"
                : "Drag off"), false);
        // Result is 1 when drag ends up on and 0 when it ends up off.
        return enable ? 1 : 0;
    }

    // ======== explode ========

    private static int explode(CommandContext<CommandSourceStack> c, Vec3 at, float radius,
                               float strength) throws CommandSyntaxException {
        // Unlike most handlers, this one uses the returned space directly.
        PhysicsSpace space = space(c.getSource());
        // Bare explode uses the source position with radius 6 and strength 12; radius is held to
        // 0.5 through 64 and strength to 0 through 100 by their argument types.
        int affected = space.explode(at.x, at.y, at.z, radius, strength);
        c.getSource().sendSuccess(() -> Component.literal("Blasted " + affected + " physics objects"), true);
        return affected;
    }

    // ======== ignite ========

    /**
     * Ignites the block groups within {@code radius} of the command's position
     * and counts those that end up on fire.
     */
    private static int ignite(CommandContext<CommandSourceStack> c, float radius) {
        // Skips the physics-space check and works on whatever solids ZarithSolids finds near the
        // point.
        CommandSourceStack source = c.getSource();
        Vec3 at = source.getPosition();
        int lit = 0;
        // The search box is a point inflated by radius + 1, so it reaches a little past the
        // ignition radius; igniteNear then applies the exact radius per group.
        for (ZarithSolid solid : ZarithSolids.near(source.getLevel(), new AABB(at, at).inflate(radius + 1))) {
            // Only BlockGroupEntity solids can be ignited; other solids in the box are skipped.
            if (solid instanceof BlockGroupEntity group) {
                group.igniteNear(at, radius);
                // onFire() is checked after ignition, so a group that was already burning is
                // counted as well.
                if (group.onFire()) lit++;
            }
        }
        // Copied into a final local because the reply lambda cannot capture the loop counter lit.
        int count = lit;
        source.sendSuccess(() -> Component.literal("Set " + count + " block groups alight"), true);
        return count;
    }

    // ======== gravity ========

    private static int gravity(CommandContext<CommandSourceStack> c, float x, float y,
                               float z) throws CommandSyntaxException {
        // Gravity is set on this level's space only. Each axis is held to -100 through 100, and
        // reset restores (0, -9.81, 0).
        space(c.getSource()).setGravity(x, y, z);
        c.getSource().sendSuccess(() -> Component.literal("Gravity here is now ("
                + x + ", " + y + ", " + z + ") m/s²"), true);
        return 1;
    }

    // ======== pause / resume ========

    private static int pause(CommandContext<CommandSourceStack> c, boolean paused) throws CommandSyntaxException {
        // pause and resume differ only in the value passed here.
        space(c.getSource()).setPaused(paused);
        c.getSource().sendSuccess(() -> Component.literal(paused ? "Physics paused" : "Physics resumed"), true);
        return 1;
    }

    // ======== clear ========

    /** Removes physics blocks - within {@code radius} of the command's position, or all of them for a negative radius. */
    private static int clear(CommandContext<CommandSourceStack> c, float radius) {
        // Needs no physics space, so blocks can be removed even when Jolt is unavailable.
        CommandSourceStack source = c.getSource();
        Vec3 at = source.getPosition();
        // Only entities of the physicsBlock type are gathered. Bare clear passes -1, which matches
        // every one; a typed radius must be at least 1, so a negative value can only come from the
        // bare form.
        List<? extends PhysicsBlockEntity> blocks = source.getLevel().getEntities(
                ZarithEntities.physicsBlock(), e -> radius < 0 || e.position().distanceTo(at) <= radius);
        // The size is taken before discarding, so the reply counts what was removed.
        int count = blocks.size();
        for (PhysicsBlockEntity block : blocks) block.discard();
        source.sendSuccess(() -> Component.literal("Removed " + count + " physics blocks"), true);
        return count;
    }

    // ======== stats ========

    private static int stats(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        // ZarithJolt.load() is checked first, so a failed engine load is reported before any level
        // lookup.
        if (!ZarithJolt.load()) {
            source.sendFailure(Component.literal("Jolt physics is unavailable: " + ZarithJolt.failureReason()));
            return 0;
        }
        // getIfPresent is used here instead of get; a null result is reported as nothing simulated
        // yet in this dimension rather than as an error.
        PhysicsSpace space = LevelPhysics.getIfPresent(source.getLevel());
        String jolt = "Zarith on Jolt " + ZarithJolt.versionString();
        if (space == null) {
            source.sendSuccess(() -> Component.literal(jolt
                    + " - nothing simulated in this dimension yet"), false);
            return 0;
        }
        // gravity() is read as three components, x, y and z, printed to one decimal place.
        float[] g = space.gravity();
        String text = String.format("%s - %d bodies (%d awake), %d joints, %d vehicles, "
                        + "%d terrain colliders, step %.2f ms, gravity (%.1f, %.1f, %.1f)%s",
                jolt, space.bodyCount(), space.activeBodyCount(), space.jointCount(), space.vehicleCount(),
                space.terrainColliderCount(), space.lastStepMillis(), g[0], g[1], g[2],
                space.isPaused() ? ", PAUSED" : "");
        source.sendSuccess(() -> Component.literal(text), false);
        // The body count becomes the command result, so it can be read by a command block or an
        // execute store.
        return space.bodyCount();
    }
}
