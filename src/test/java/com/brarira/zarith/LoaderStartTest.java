package com.brarira.zarith;

import static com.brarira.zarith.HostLines.has;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The mod starts through each loader's start, read from its metadata, with the mixins applied. */
class LoaderStartTest {
    private static final String[] LINES = {"/zarith spawn minecraft:oak_planks 0 1 3 1", "tick 1", "/zarith ignite", "/zarith stats"};

    private static void started(List<String> out) {
        has(out, "Spawned 1 physics block of Oak Planks");
        has(out, "Set 1 block groups alight"); // finds groups through the level's index, which a mixin adds
        has(out, " - 1 bodies (1 awake), ");
    }

    @Test
    void fabricStartsInThisJvm() throws Exception {
        started(HostLines.run(LINES));
    }

    /** Each start registers the mod's entity type once per game, so each runs in a JVM of its own. */
    @Test
    void neoForgeAndForgeStartInTheirOwnJvm() throws Exception {
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(arg -> arg.startsWith("-javaagent:")).findFirst().orElseThrow().replaceFirst("=.*", "");
        for (String loader : new String[] {"neoforge", "forge"}) {
            Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    agent + "=" + loader, "-cp", System.getProperty("java.class.path"), "com.brarira.zarith.host.Host",
                    "--loader", loader, "--game-dir", Path.of("target", "game").toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            host.getOutputStream().write(String.join("\n", LINES).getBytes(StandardCharsets.UTF_8));
            host.getOutputStream().close();
            started(new BufferedReader(new InputStreamReader(host.getInputStream(), StandardCharsets.UTF_8)).lines().toList());
        }
    }
}
