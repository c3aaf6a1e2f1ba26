package com.brarira.zarith.physics;

import com.brarira.zarith.mixin.FireBlockAccessor;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block transformations and fire properties, read from the same tables the vanilla tools and fire use.
 */
public final class BlockTools {
    private BlockTools() {}

    /** Fire's burn odds for this block (0 if it never burns). */
    public static int burnOdds(BlockState state) {
        return ((FireBlockAccessor) Blocks.FIRE).zarith$burnOdds(state);
    }

    /** Fire's ignite odds for this block. */
    public static int igniteOdds(BlockState state) {
        return ((FireBlockAccessor) Blocks.FIRE).zarith$igniteOdds(state);
    }

    /**
     * What an axe turns this block into, or {@code null} if it does nothing to it: stripping logs,
     * scraping copper oxidation, or removing wax.
     */
    public static BlockState axeResult(BlockState state, ItemStack stack) {
        if (!stack.is(ItemTags.AXES)) {
            return null;
        }
        Block stripped = stripped(state.getBlock());
        if (stripped != null) {
            return stripped.withPropertiesOf(state);
        }
        BlockState scraped = WeatheringCopper.getPrevious(state).orElse(null);
        if (scraped != null) {
            return scraped;
        }
        Block unwaxed = HoneycombItem.WAX_OFF_BY_BLOCK.get().get(state.getBlock());
        return unwaxed == null ? null : unwaxed.withPropertiesOf(state);
    }

    /** {@code minecraft:oak_log -> minecraft:stripped_oak_log}, or {@code null}. */
    private static Block stripped(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (id.getPath().startsWith("stripped_")) {
            return null;
        }
        if (!id.getPath().endsWith("_log") && !id.getPath().endsWith("_wood")
                && !id.getPath().endsWith("_stem") && !id.getPath().endsWith("_hyphae")
                && !id.getPath().equals("bamboo_block")) {
            return null;
        }
        Identifier strippedId = Identifier.fromNamespaceAndPath(id.getNamespace(), "stripped_" + id.getPath());
        return BuiltInRegistries.BLOCK.getOptional(strippedId).orElse(null);
    }

    /** The sound to play for an axe transformation. */
    public static SoundEvent axeSound(BlockState before, BlockState after) {
        if (BlockTools.stripped(before.getBlock()) != null) {
            return SoundEvents.AXE_STRIP.value();
        }
        if (WeatheringCopper.getPrevious(before).isPresent()) {
            return SoundEvents.AXE_SCRAPE.value();
        }
        return SoundEvents.AXE_WAX_OFF.value();
    }
}
