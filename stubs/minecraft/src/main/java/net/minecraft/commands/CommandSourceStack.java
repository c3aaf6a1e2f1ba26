// Stand-in for Minecraft: who runs a command, where, with what permission level; feedback goes to
// one sink (standard output unless the host sets another), a line per message.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));
    private static volatile Consumer<String> output = System.out::println;

    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permission) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permission = permission;
    }

    public static void setOutput(Consumer<String> sink) {
        output = sink;
    }

    public Entity getEntity() {
        return entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    /**
     * broadcastToAdmins is ignored and the text goes to one sink, unlike Minecraft, which also
     * tells operators when it is set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get().getString());
    }

    /**
     * Failure text loses its red style here.
     */
    public void sendFailure(Component message) {
        output.accept(message.getString());
    }
}
