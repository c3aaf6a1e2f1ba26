// Stand-in for Fabric Loader's client entrypoint: the host calls onInitializeClient() on the class fabric.mod.json names.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
