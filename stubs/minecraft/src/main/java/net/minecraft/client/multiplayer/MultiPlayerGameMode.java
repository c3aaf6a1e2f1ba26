// Stand-in for Minecraft's client game mode: present while the client plays in a level.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
