package com.brarira.zarith.core.jolt;

import com.github.branelia.joltjni.JobSystem;
import com.github.branelia.joltjni.JobSystemThreadPool;
import com.github.branelia.joltjni.Jolt;
import com.github.branelia.joltjni.TempAllocator;
import com.github.branelia.joltjni.TempAllocatorImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the Jolt JNI natives and initialises the native library exactly once.
 *
 * <p>The bundled native is extracted into a Zarith-owned directory under the game directory,
 * keyed by the jolt-jni version, and loaded with {@code System.load}. A failure is reported by
 * {@link #load()} returning {@code false}, with the reason in {@link #failureReason()}.
 */
public final class ZarithJolt {

    public static final Logger LOGGER = LoggerFactory.getLogger("Zarith");

    public static final String JOLT_JNI_VERSION = "6.0.0";

    private static final String RESOURCE_ROOT = "com/github/branelia/";
    private static final int TEMP_ALLOCATOR_BYTES = 32 * 1024 * 1024;

    private static volatile boolean attempted;
    private static volatile boolean ready;
    private static volatile String failureReason;
    /** The game directory, if set before load() runs; otherwise it is resolved from the loader. */
    private static volatile Path gameDirectory;

    private static TempAllocator sharedTempAllocator;
    private static JobSystem sharedJobSystem;

    private ZarithJolt() {}

    public static boolean isReady() {
        return ready;
    }

    /** Why {@link #load()} returned {@code false}, or {@code null} if it has not failed. */
    public static String failureReason() {
        return failureReason;
    }

    /**
     * Tell Zarith where the game directory is. Set before {@link #load()}; left unset,
     * {@link #resolveGameDirectory()} looks it up. A {@code null} directory is ignored.
     */
    public static void setGameDirectory(final Path directory) {
        if (directory != null) gameDirectory = directory;
    }

    /**
     * Extracts the platform library and constructs the Jolt factory. Only the first call does
     * the work; later calls return its result. It must run before any Jolt object is created.
     *
     * @return {@code true} once Jolt is usable
     */
    public static synchronized boolean load() {
        if (attempted) {
            return ready;
        }
        attempted = true;

        try {
            JoltPlatform platform = JoltPlatform.detect();
            if (platform == null) {
                return fail("no Jolt native is bundled for os.name=" + System.getProperty("os.name")
                        + " os.arch=" + System.getProperty("os.arch"));
            }

            try {
                System.load(extract(platform).toAbsolutePath().toString());
            } catch (UnsatisfiedLinkError tooOld) {
                // The stock native may not load on an older Linux; retry with the compat build.
                if (platform.fallback == null) throw tooOld;
                LOGGER.warn("Zarith: stock Jolt native failed to load ({}), trying the old-Linux build",
                        tooOld.getMessage());
                platform = platform.fallback;
                System.load(extract(platform).toAbsolutePath().toString());
            }

            // ---- The jolt-jni classes must come from Zarith's own classloader. ----
            ClassLoader ourLoader = ZarithJolt.class.getClassLoader();
            ClassLoader joltLoader = Jolt.class.getClassLoader();
            if (ourLoader != joltLoader) {
                return fail("jolt-jni classes were loaded by " + joltLoader
                        + " but the native library is bound to " + ourLoader
                        + ". Another mod probably bundles its own jolt-jni; only Zarith may.");
            }

            // ---- Bring the native library up. ----
            Jolt.registerDefaultAllocator();
            Jolt.installDefaultTraceCallback();
            if (!Jolt.newFactory()) {
                return fail("Jolt.newFactory() returned false");
            }
            Jolt.registerTypes();

            ready = true;
            LOGGER.info("Zarith: Jolt physics ready ({}, {})", safeVersion(), platform.resourcePath);
            return true;
        } catch (Throwable t) {
            LOGGER.error("Zarith: failed to load the Jolt natives", t);
            return fail(t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    public static String versionString() {
        return ready ? safeVersion() : "unavailable";
    }

    public static synchronized TempAllocator sharedTempAllocator() {
        requireReady();
        if (sharedTempAllocator == null) {
            sharedTempAllocator = new TempAllocatorImpl(TEMP_ALLOCATOR_BYTES);
        }
        return sharedTempAllocator;
    }

    public static synchronized JobSystem sharedJobSystem() {
        requireReady();
        if (sharedJobSystem == null) {
            int workers = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
            sharedJobSystem = new JobSystemThreadPool(2048, 8, workers);
        }
        return sharedJobSystem;
    }

    private static void requireReady() {
        if (!ready) {
            throw new IllegalStateException("Jolt is not loaded: call ZarithJolt.load() first");
        }
    }

    private static String safeVersion() {
        try {
            return Jolt.versionString();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    private static boolean fail(String reason) {
        failureReason = reason;
        ready = false;
        LOGGER.error("Zarith: Jolt physics unavailable: {}", reason);
        return false;
    }

    /** Extracts the native out of the jar, via a temporary file, into a Zarith-owned directory. */
    private static Path extract(JoltPlatform platform) throws IOException {
        // one directory per jolt-jni version
        Path natives = resolveGameDirectory().resolve(".zarith").resolve("natives").resolve(JOLT_JNI_VERSION);
        // Compat and stock builds share the library file name, so the compat native lives in its
        // own subfolder.
        if (platform.fallback == null && platform.resourcePath.contains("-compat/")) {
            natives = natives.resolve("compat");
        }
        Files.createDirectories(natives);
        Path target = natives.resolve(platform.libraryFileName);

        try (InputStream in = ZarithJolt.class.getClassLoader().getResourceAsStream(platform.resourcePath)) {
            if (in == null) {
                throw new IOException("bundled native not found on the classpath: " + platform.resourcePath);
            }
            // Skip the copy if a previous launch already extracted a file of the same size.
            if (Files.exists(target)) {
                long bundledSize = sizeOf(platform.resourcePath);
                if (bundledSize >= 0 && Files.size(target) == bundledSize) return target;
            }
            // Write then move, so a crash mid-extract never leaves a half-written file under
            // the real name.
            Path temporary = natives.resolve(platform.libraryFileName + ".tmp");
            try (OutputStream out = Files.newOutputStream(temporary)) {
                in.transferTo(out);
            }
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException moveFailed) {
                Files.deleteIfExists(temporary);
                // Another process may have put the library in place already; use it if so.
                if (!Files.exists(target)) throw moveFailed;
            }
        }
        return target;
    }

    /**
     * The game directory: the one set through {@link #setGameDirectory(Path)}, else the one
     * reported by whichever loader is present, found by reflection so this class needs no loader
     * dependency. The working directory is the fallback when no loader is found.
     */
    static Path resolveGameDirectory() {
        Path configured = gameDirectory;
        if (configured != null) return configured;
        String[][] probes = {
                {"net.neoforged.fml.loading.FMLPaths", "GAMEDIR"},
                {"net.minecraftforge.fml.loading.FMLPaths", "GAMEDIR"},
        };
        for (String[] probe : probes) {
            try {
                Class<?> paths = Class.forName(probe[0]);
                Object gameDir = paths.getField(probe[1]).get(null);
                Object path = gameDir.getClass().getMethod("get").invoke(gameDir);
                if (path instanceof Path p) return p;
            } catch (Throwable ignored) {
                // not this loader; try the next
            }
        }
        try {
            Class<?> fabric = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = fabric.getMethod("getInstance").invoke(null);
            Object path = fabric.getMethod("getGameDir").invoke(loader);
            if (path instanceof Path p) return p;
        } catch (Throwable ignored) {
            // not Fabric either
        }
        return Paths.get("").toAbsolutePath();
    }

    /** Byte length of a resource inside the jar, or -1 if it cannot be read. */
    private static long sizeOf(String resourcePath) {
        try (InputStream in = ZarithJolt.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) return -1;
            long total = 0;
            byte[] buffer = new byte[1 << 14];
            for (int read; (read = in.read(buffer)) > 0; ) total += read;
            return total;
        } catch (IOException ignored) {
            return -1;
        }
    }

    /** The bundled jolt-jni native for a platform, with an optional fallback build. */
    private record JoltPlatform(String resourcePath, String libraryFileName, JoltPlatform fallback) {

        static JoltPlatform detect() {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            boolean x64 = arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x64");
            boolean arm64 = arch.equals("aarch64") || arch.equals("arm64");

            if (os.contains("win")) {
                return x64 ? of("windows/x86-64/", "joltjni.dll") : null;
            }
            if (os.contains("mac") || os.contains("darwin")) {
                if (x64) return of("osx/x86-64/", "libjoltjni.dylib");
                if (arm64) return of("osx/aarch64/", "libjoltjni.dylib");
                return null;
            }
            if (os.contains("linux")) {
                // The compat build is only a fallback, used when the stock one fails to load.
                if (x64) return of("linux/x86-64/", "libjoltjni.so", of("linux/x86-64-compat/", "libjoltjni.so", null));
                if (arm64) return of("linux/aarch64/", "libjoltjni.so", of("linux/aarch64-compat/", "libjoltjni.so", null));
                return null;
            }
            return null;
        }

        private static JoltPlatform of(String directory, String library) {
            return of(directory, library, null);
        }

        private static JoltPlatform of(String directory, String library, JoltPlatform fallback) {
            return new JoltPlatform(directory + RESOURCE_ROOT + library, library, fallback);
        }
    }
}
