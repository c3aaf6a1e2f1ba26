/*
 * Invoker mixin: casting a ServerGamePacketListenerImpl to this interface lets callers run its
 * tryPickItem with any stack they choose.
 */
package com.brarira.zarith.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes vanilla's pick-item handling. */
@Mixin(ServerGamePacketListenerImpl.class)
public interface ServerGamePacketListenerInvoker {
    @Invoker("tryPickItem")
    void zarith$tryPickItem(ItemStack stack);
}
