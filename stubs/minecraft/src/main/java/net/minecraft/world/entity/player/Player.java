// Stand-in for Minecraft's Player: a living entity with abilities, reach and messages (printed through
// a sink the host may replace); no hunger or statistics.
package net.minecraft.world.entity.player;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity implements ContainerUser {
    private final Abilities abilities = new Abilities();
    public Consumer<String> messages = System.out::println;

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    /** A sneaking rider gets off (on the server). */
    @Override
    public void rideTick() {
        if (level().isClientSide() || !isShiftKeyDown()) {
            super.rideTick();
            return;
        }
        stopRiding();
        setShiftKeyDown(false);
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public double blockInteractionRange() {
        return isCreative() ? 5.0 : 4.5;
    }

    /** Whether breaking state by hand or with the held tool yields its drops: always, here. */
    public boolean hasCorrectToolForDrops(BlockState state) {
        return true;
    }

    /** Hunger: the stand-in's players do not get hungry. */
    public void causeFoodExhaustion(float amount) {
    }

    /** Statistics: the stand-in keeps none. */
    public void awardStat(Stat<?> stat) {
    }

    public void sendSystemMessage(Component message) {
        messages.accept(message.getString());
    }

    public void sendOverlayMessage(Component message) {
        messages.accept(message.getString());
    }

    @Override
    public boolean hasContainerOpen(ContainerOpenersCounter counter, BlockPos pos) {
        return false;
    }
}
