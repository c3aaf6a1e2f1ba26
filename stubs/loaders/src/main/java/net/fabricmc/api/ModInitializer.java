// Stand-in for Fabric Loader's main entrypoint: the host calls onInitialize() on the class fabric.mod.json names.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
