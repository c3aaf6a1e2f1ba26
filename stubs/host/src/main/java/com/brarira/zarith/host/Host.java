// Part of the host example that stands in for the game's launcher: its main, and the line reader that
// turns each input line into a command, a player action or a printed state.
package com.brarira.zarith.host;

import com.brarira.zarith.network.ZarithNetwork;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public final class Host {
    private static final String HELP = "Lines: /<command>, tick N, move X Y Z, look YAW PITCH, sneak on|off, "
            + "input [forward] [back] [left] [right] [jump], "
            + "use ID [CELL], attack ID, throw, drop, mine ID CELL, putout ID X Y Z, push ID DX DZ, land ID FALL, "
            + "drive ID ACCEL RIGHT [BRAKE LIFT SHIFT], hold [ITEM], shoot [SPEED], spawn TYPE X Y Z, cells ID, reload ID, "
            + "rain on|off, setblock X Y Z BLOCK, block X Y Z, explode X Y Z RADIUS [fire], effects on|off, "
            + "entities, bodies, payloads; with --client: key NAME down|up, click attack|use, aim YAW PITCH, frame, fx, light X Y Z";

    private Host() {}

    /** Arguments: [--loader fabric|neoforge|forge] [--game-dir DIR]; lines come from standard input. */
    public static void main(String[] args) throws Exception {
        // NeoForge's event bus logs through log4j's API; without an implementation, its plain logger.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        String loader = "fabric";
        Path gameDir = Path.of("");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--loader" -> loader = args[i + 1];
                case "--game-dir" -> gameDir = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (!loader.equals(MixinAgent.loader)) {
            throw new IllegalStateException("The agent applied " + MixinAgent.loader + "'s mixin configs; start it with -javaagent:<host jar>=" + loader);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try (HostServer host = new HostServer(Loader.start(loader, gameDir.toAbsolutePath()), System.out::println)) {
            for (String line; (line = in.readLine()) != null; ) run(host, line, System.out::println);
        }
    }

    /** A new server, the mod started through this JVM's one loader start (the agent's loader). */
    public static HostServer server(Consumer<String> out) throws Exception {
        return new HostServer(Loader.start(MixinAgent.loader, Path.of("target", "game").toAbsolutePath()), out);
    }

    /** Runs one line; an error in the mod is printed and the host goes on, as a server would. */
    public static void run(HostServer host, String line, Consumer<String> out) {
        String[] w = line.strip().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> {}
                // Time moves only on tick lines here, unlike a running server, which ticks on its
                // own about twenty times a second, so nothing advances between lines.
                case "tick" -> host.tick(w.length > 1 ? (int) arg(w, 1) : 1);
                case "move" -> host.move(arg(w, 1), arg(w, 2), arg(w, 3));
                case "look" -> host.look((float) arg(w, 1), (float) arg(w, 2));
                case "sneak" -> host.sneak(w.length > 1 && w[1].equals("on"));
                case "input" -> {
                    List<String> keys = List.of(w).subList(1, w.length);
                    if (!List.of("forward", "back", "left", "right", "jump").containsAll(keys)) throw new BadLine();
                    host.input(keys);
                }
                case "use" -> {
                    if (w.length > 2) send(host, w, e -> ZarithNetwork.sendUse(e, (int) arg(w, 2), InteractionHand.MAIN_HAND));
                    else host.use((int) arg(w, 1));
                }
                case "attack" -> host.attack((int) arg(w, 1));
                case "throw" -> ZarithNetwork.sendThrow();
                case "drop" -> ZarithNetwork.sendDrop();
                case "mine" -> send(host, w, e -> ZarithNetwork.sendMine(e, (int) arg(w, 2)));
                case "putout" -> send(host, w, e -> ZarithNetwork.sendPutOut(e,
                        BlockPos.asLong((int) arg(w, 2), (int) arg(w, 3), (int) arg(w, 4))));
                case "push" -> send(host, w, e -> ZarithNetwork.sendPush(e, (float) arg(w, 2), (float) arg(w, 3)));
                case "land" -> send(host, w, e -> ZarithNetwork.sendLand(e, (float) arg(w, 2)));
                case "drive" -> send(host, w, e -> ZarithNetwork.sendVehicleInput(e, (int) arg(w, 2), (int) arg(w, 3),
                        w.length > 4 && arg(w, 4) != 0, w.length > 5 ? (int) arg(w, 5) : 0, w.length > 6 ? (int) arg(w, 6) : 0));
                case "hold" -> host.hold(w.length > 1 ? w[1] : null);
                case "shoot" -> host.shoot(w.length > 1 ? (float) arg(w, 1) : 3);
                case "spawn" -> host.spawn(w.length > 1 ? w[1] : "", arg(w, 2), arg(w, 3), arg(w, 4));
                case "cells" -> host.cells((int) arg(w, 1));
                case "reload" -> host.reload((int) arg(w, 1));
                case "rain" -> host.level.setRaining(w.length > 1 && w[1].equals("on"));
                case "setblock" -> host.setBlock(new BlockPos((int) arg(w, 1), (int) arg(w, 2), (int) arg(w, 3)), w.length > 4 ? w[4] : "");
                case "block" -> out.accept(host.level.getBlockState(new BlockPos((int) arg(w, 1), (int) arg(w, 2), (int) arg(w, 3))).toString());
                case "explode" -> host.level.explode(null, arg(w, 1), arg(w, 2), arg(w, 3), (float) arg(w, 4), w.length > 5 && w[5].equals("fire"));
                case "effects" -> host.level.effects = w.length > 1 && w[1].equals("on") ? out : effect -> {};
                case "entities" -> host.entities();
                case "bodies" -> host.bodies();
                case "payloads" -> host.payloads();
                case "key", "click", "aim", "frame", "fx", "light" -> HostClient.run(host, w, out);
                default -> {
                    // Only a line that starts with a slash goes to the command dispatcher here,
                    // whereas a dedicated server's console also takes a command typed without the
                    // slash.
                    if (line.strip().startsWith("/")) host.command(line.strip());
                    else out.accept("Unknown line '" + line.strip() + "'. " + HELP);
                }
            }
        } catch (CommandSyntaxException e) {
            out.accept(e.getMessage());
        } catch (BadLine e) {
            out.accept("Bad line '" + line.strip() + "'. " + HELP);
        } catch (RuntimeException e) {
            out.accept("Error: " + e);
            e.printStackTrace();
        }
    }

    private static final class BadLine extends RuntimeException {}

    /** What the player's client sends about the entity with the line's first number as its id. */
    private static void send(HostServer host, String[] w, Consumer<Entity> send) {
        Entity entity = host.entity((int) arg(w, 1));
        if (entity != null) send.accept(entity);
    }

    private static double arg(String[] w, int i) {
        try {
            return Double.parseDouble(w[i]);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            throw new BadLine();
        }
    }
}
