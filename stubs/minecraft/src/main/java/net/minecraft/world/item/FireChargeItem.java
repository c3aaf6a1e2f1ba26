// Stand-in for Minecraft's FireChargeItem: the item that lights fires, used up by each use.
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem() {
        super(null, 0);
    }
}
