package com.brarira.zarith;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.zarith.host.Host;
import com.brarira.zarith.host.HostServer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Lines through the host example, as a player types them, and what came back. Entity ids count from
 * the session's player as 1 (the game numbers entities across the whole JVM).
 */
public final class HostLines {
    private static final Pattern ID = Pattern.compile(
            "^((?:use|attack|mine|putout|push|land|drive|cells|reload|body of) |)(\\d+)(?=$| \\S+:| -?\\d)");

    private HostLines() {}

    public static List<String> run(String... lines) throws Exception {
        List<String> out = new ArrayList<>();
        try (HostServer host = Host.server(out::add)) {
            int first = host.player.getId() - 1;
            for (String line : lines) Host.run(host, renumber(line, first), out::add);
            out.replaceAll(line -> renumber(line, -first));
        }
        return out;
    }

    private static String renumber(String line, int by) {
        Matcher m = ID.matcher(line);
        return m.find() ? m.group(1) + (Integer.parseInt(m.group(2)) + by) + line.substring(m.end()) : line;
    }

    /** setblock lines filling the box from x0 y0 z0 to x1 y1 z1 with block. */
    public static Stream<String> fill(int x0, int y0, int z0, int x1, int y1, int z1, String block) {
        List<String> lines = new ArrayList<>();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) lines.add("setblock " + x + " " + y + " " + z + " minecraft:" + block);
        return lines.stream();
    }

    public static void has(List<String> out, String text) {
        assertTrue(out.stream().anyMatch(line -> line.contains(text)), "no '" + text + "' in " + out);
    }

    /** The position x, y, z of an entity in the last `entities` listing that shows it, or null. */
    public static double[] at(List<String> out, int id) {
        double[] at = null;
        for (String line : out) {
            String[] w = line.split(" ");
            if (w.length >= 5 && w[0].equals(String.valueOf(id)) && w[1].contains(":")) {
                at = new double[] {Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])};
            }
        }
        return at;
    }
}
