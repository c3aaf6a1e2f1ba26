// Stand-in for Minecraft's RenderType: a named way of drawing geometry.
package net.minecraft.client.renderer.rendertype;

public record RenderType(String name) {
}
