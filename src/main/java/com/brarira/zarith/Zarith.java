/*
 * Collects static helpers shared across the mod: its namespace string, a logger taken from the
 * physics backend, game-directory setup and namespaced identifiers.
 */
package com.brarira.zarith;

import com.brarira.zarith.core.jolt.ZarithJolt;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/**
 * Main entry point for the Zarith mod.
 */
public final class Zarith {

    public static final String MOD_ID = "zarith";

    /** Shared logger for all Zarith classes. */
    public static final Logger LOGGER = ZarithJolt.LOGGER;

    /**
     * Private so that the class is used only through its static members.
     */
    private Zarith() {
    }

    /**
     * Called during mod setup; hands the game directory to the physics backend.
     */
    public static void init(Path gameDirectory) {
        // Passes the path on unchanged to the physics backend.
        ZarithJolt.setGameDirectory(gameDirectory);
    }

    /**
     * Returns a namespaced {@link Identifier} for the Zarith mod.
     *
     * @param path the resource path within the mod namespace
     * @return a new {@link Identifier} with the Zarith mod namespace and the given path
     */
    public static Identifier id(String path) {
        // Every identifier uses MOD_ID as namespace; id("physics_block") yields namespace zarith
        // with path physics_block.
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
