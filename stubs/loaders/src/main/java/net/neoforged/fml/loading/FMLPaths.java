// Stand-in for NeoForge FML's paths: GAMEDIR is the working directory unless the host sets another.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of("").toAbsolutePath();

    public Path get() {
        return path;
    }

    public void set(Path path) {
        this.path = path;
    }
}
