// Stand-in for Minecraft's SwingAnimation item component: how a held item swings.
package net.minecraft.world.item.component;

public record SwingAnimation(int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(6);
}
