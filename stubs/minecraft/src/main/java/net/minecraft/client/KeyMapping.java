// Stand-in for Minecraft's KeyMapping: a named key binding whose state a host sets by key code;
// each press counts as a click until consumed.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final int key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, int key, Category category) {
        this.key = key;
        ALL.put(name, this);
    }

    public boolean isDown() {
        return down;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** Holds or releases every mapping bound to the key: a GLFW key code, 0 and 1 the left and right mouse buttons. */
    public static void set(int key, boolean down) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key != key) continue;
            if (down && !mapping.down) mapping.clicks++;
            mapping.down = down;
        }
    }

    public enum Category { MOVEMENT, GAMEPLAY }
}
