// Stand-in for Minecraft's in-game GUI: no screens, and the HUD's overlay message kept for a host to print.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    public final Hud hud = new Hud();

    /** The open screen: none in the stand-in. */
    public Object screen() {
        return null;
    }

    public static class Hud {
        public Component overlayMessage;

        public void setOverlayMessage(Component message, boolean animate) {
            overlayMessage = message;
        }
    }
}
