// Stand-in for Minecraft's FlintAndSteelItem: the item that lights fires, wearing with each use.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem() {
        super(null, 64);
    }
}
