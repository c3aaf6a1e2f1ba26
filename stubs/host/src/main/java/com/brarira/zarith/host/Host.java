// Part of the host example that stands in for the game's launcher: its main, and the line reader that
// turns each input line into a command, a player action or a printed state.
package com.brarira.zarith.host;

import com.brarira.zarith.network.ZarithNetwork;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Host {
    private static final String HELP = "Lines: /<command>, tick N, move X Y Z, look YAW PITCH, sneak on|off, "
            + "use ID, attack ID, throw, drop, entities, bodies, payloads";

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

    /** Runs lines on a new server and returns what it printed. */
    public static List<String> session(String... lines) throws Exception {
        List<String> out = new ArrayList<>();
        try (HostServer host = server(out::add)) {
            for (String line : lines) run(host, line, out::add);
        }
        return out;
    }

    /** Runs one line; an error in the mod is printed and the host goes on, as a server would. */
    public static void run(HostServer host, String line, Consumer<String> out) {
        String[] w = line.strip().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> {}
                case "tick" -> host.tick(w.length > 1 ? (int) arg(w, 1) : 1);
                case "move" -> host.move(arg(w, 1), arg(w, 2), arg(w, 3));
                case "look" -> host.look((float) arg(w, 1), (float) arg(w, 2));
                case "sneak" -> host.sneak(w.length > 1 && w[1].equals("on"));
                case "use" -> host.use((int) arg(w, 1));
                case "attack" -> host.attack((int) arg(w, 1));
                case "throw" -> ZarithNetwork.sendThrow();
                case "drop" -> ZarithNetwork.sendDrop();
                case "entities" -> host.entities();
                case "bodies" -> host.bodies();
                case "payloads" -> host.payloads();
                default -> {
                    if (line.strip().startsWith("/")) host.command(line.strip());
                    else out.accept("Unknown line '" + line.strip() + "'. " + HELP);
                }
            }
        } catch (BadLine e) {
            out.accept("Bad line '" + line.strip() + "'. " + HELP);
        } catch (RuntimeException e) {
            out.accept("Error: " + e);
            e.printStackTrace();
        }
    }

    private static final class BadLine extends RuntimeException {}

    private static double arg(String[] w, int i) {
        try {
            return Double.parseDouble(w[i]);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            throw new BadLine();
        }
    }
}
