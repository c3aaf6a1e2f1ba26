// Part of the host example that stands in for the game's launcher: reads the mod's files as a loader
// does: the loader metadata, the @Mod class a modId names, and the files under assets/ and data/.
package com.brarira.zarith.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ModFiles {
    private static final ClassLoader LOADER = ClassLoader.getSystemClassLoader();

    private ModFiles() {}

    /** The metadata file a loader reads: fabric, neoforge or forge. */
    static String metadata(String loader) {
        return switch (loader) {
            case "fabric" -> "fabric.mod.json";
            case "neoforge" -> "META-INF/neoforge.mods.toml";
            case "forge" -> "META-INF/mods.toml";
            default -> throw new IllegalArgumentException("Unknown loader '" + loader + "': fabric, neoforge or forge");
        };
    }

    static String read(String name) throws IOException {
        try (InputStream in = LOADER.getResourceAsStream(name)) {
            if (in == null) throw new IOException("Not on the class path: " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static JsonObject json(String name) throws IOException {
        return JsonParser.parseString(read(name)).getAsJsonObject();
    }

    /** The mixin configs the loader's metadata names. */
    static List<String> mixinConfigs(String loader) throws IOException {
        List<String> configs = new ArrayList<>();
        if (loader.equals("fabric")) {
            for (JsonElement e : json(metadata(loader)).getAsJsonArray("mixins")) configs.add(e.getAsString());
        } else {
            for (Map<String, String> table : toml(read(metadata(loader)), "mixins")) configs.add(table.get("config"));
        }
        return configs;
    }

    /** The tables of one array ([[name]]) in a TOML file, as key to string value; enough for mods.toml. */
    static List<Map<String, String>> toml(String text, String name) {
        List<Map<String, String>> tables = new ArrayList<>();
        Map<String, String> table = null;
        for (String line : text.split("\n")) {
            line = line.strip();
            if (line.startsWith("[")) {
                table = line.equals("[[" + name + "]]") ? new HashMap<>() : null;
                if (table != null) tables.add(table);
            } else if (table != null && line.contains("=") && !line.startsWith("#")) {
                String value = line.substring(line.indexOf('=') + 1).strip();
                table.put(line.substring(0, line.indexOf('=')).strip(), value.replaceAll("^\"|\"$", ""));
            }
        }
        return tables;
    }

    /** The names of the files (classes and resources) in the jar or directory that holds the metadata. */
    static List<String> files(String metadata) throws IOException {
        URL url = LOADER.getResource(metadata);
        if (url == null) throw new IOException("Not on the class path: " + metadata);
        String spec = url.toString();
        if (spec.startsWith("jar:file:")) {
            try (JarFile jar = new JarFile(Path.of(java.net.URI.create(spec.substring(4, spec.indexOf("!/")))).toFile())) {
                return jar.stream().map(e -> e.getName()).filter(n -> !n.endsWith("/")).toList();
            }
        }
        Path root = Path.of(java.net.URI.create(spec.substring(0, spec.length() - metadata.length())));
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace('\\', '/')).toList();
        }
    }

    /**
     * The class that carries the annotation (by descriptor) with the modId of the loader's mods.toml,
     * found among the classes beside that file as FML finds it.
     */
    static Class<?> modClass(String loader, String annotation) throws Exception {
        String modId = toml(read(metadata(loader)), "mods").get(0).get("modId");
        for (String file : files(metadata(loader))) {
            if (!file.endsWith(".class")) continue;
            ClassReader reader;
            try (InputStream in = LOADER.getResourceAsStream(file)) {
                reader = new ClassReader(in);
            }
            String[] found = {null};
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    return !descriptor.equals(annotation) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String key, Object value) {
                            if (key.equals("value") && modId.equals(value)) found[0] = reader.getClassName();
                        }
                    };
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (found[0] != null) return Class.forName(found[0].replace('/', '.'));
        }
        throw new IOException("No class is marked @Mod(\"" + modId + "\")");
    }
}
