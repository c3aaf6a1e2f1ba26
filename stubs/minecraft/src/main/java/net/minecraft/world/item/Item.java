// Stand-in for Minecraft's Item: a kind of item, optionally placing a block, optionally wearing down.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public class Item {
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final Block block;
    private final int maxDamage;

    /** An item for block (null for none) that breaks after maxDamage uses (0: never wears). */
    public Item(Block block, int maxDamage) {
        this.block = block;
        this.maxDamage = maxDamage;
        if (block != null) BY_BLOCK.put(block, this);
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.get(block);
    }

    public Block getBlock() {
        return block;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }
}
