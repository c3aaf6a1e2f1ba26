// Stand-in for Minecraft's RenderTypes: the render types the mod draws with, by name.
package net.minecraft.client.renderer.rendertype;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType solidMovingBlock() {
        return new RenderType("solid_moving_block");
    }

    public static RenderType cutoutMovingBlock() {
        return new RenderType("cutout_moving_block");
    }

    public static RenderType translucentMovingBlock() {
        return new RenderType("translucent_moving_block");
    }

    public static RenderType linesTranslucent() {
        return new RenderType("lines_translucent");
    }
}
