// Stand-in for Minecraft's ItemStack: a count of an item with its wear.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private int count;
    private int damage;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? null : item;
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && tag.contains(item);
    }

    public void shrink(int amount) {
        count -= amount;
    }

    /** Wears the stack by amount uses; it is used up when its wear reaches the item's maximum. */
    public void hurtAndBreak(int amount, LivingEntity user, EquipmentSlot slot) {
        // No Unbreaking enchantment is weighed here, unlike Minecraft, where it can spare the
        // stack a point of wear.
        if (isEmpty() || item.getMaxDamage() <= 0 || user instanceof Player p && p.getAbilities().instabuild) return;
        damage += amount;
        if (damage >= item.getMaxDamage()) {
            shrink(1);
            damage = 0;
        }
    }

    public void mineBlock(Level level, BlockState state, BlockPos pos, Player miner) {
        if (!isEmpty() && item.getMaxDamage() > 0 && state.getDestroySpeed(level, pos) != 0) {
            hurtAndBreak(1, miner, EquipmentSlot.MAINHAND);
        }
    }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        return copy;
    }

    @Override
    public String toString() {
        return isEmpty() ? "0 air" : count + " " + item + (damage > 0 ? " (worn " + damage + ")" : "");
    }
}
