// Stand-in for Minecraft's CameraRenderState: the camera as handed to entity submits (nothing read here).
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
