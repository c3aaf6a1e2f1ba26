// Stand-in for Minecraft's EntityRenderState: what an entity renderer extracted for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    /** Packed block and sky light at the entity. */
    public int lightCoords;
    /** 0: no outline. */
    public int outlineColor;
}
