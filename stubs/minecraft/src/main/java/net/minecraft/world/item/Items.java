// Stand-in for Minecraft's Items: the tools a player in the host holds, registered under their ids
// (Blocks registers an item for each placeable block).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;

public final class Items {
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem());
    public static final Item FIRE_CHARGE = register("fire_charge", new FireChargeItem());
    public static final Item IRON_AXE = register("iron_axe", new Item(null, 250));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(null, 250));

    static {
        ItemTags.AXES.add(IRON_AXE);
    }

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }
}
