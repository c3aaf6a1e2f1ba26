// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, the movement keys
// its client last sent, and a permission level for commands. Its client moves it (through the
// connection), so the server does not walk it.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private Input lastClientInput = Input.EMPTY;
    /** Command permission level (operators have 4). */
    public int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        super(level);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public Input getLastClientInput() {
        return lastClientInput;
    }

    public void setLastClientInput(Input input) {
        lastClientInput = input;
        setShiftKeyDown(input.shift());
    }

    @Override
    protected void travel(Vec3 input) {
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level(), permissionLevel);
    }
}
