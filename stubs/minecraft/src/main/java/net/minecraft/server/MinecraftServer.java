// Stand-in for Minecraft's MinecraftServer: one level, its players and the command dispatcher; a
// command line runs as a player (the host ticks the level and the connections).
package net.minecraft.server;


import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final PlayerList playerList = new PlayerList(this);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ServerLevel level;

    public MinecraftServer() {
        Blocks.AIR.getClass(); // the game's blocks and items are registered before anything else
        Items.FLINT_AND_STEEL.getClass();
        level = new ServerLevel(this);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return level;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (with or without its leading slash) as player; failures go to its feedback. */
    public int runCommand(ServerPlayer player, String line) {
        CommandSourceStack source = player.createCommandSourceStack();
        try {
            return dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }
}
