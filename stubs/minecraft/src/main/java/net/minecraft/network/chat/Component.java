// Stand-in for Minecraft: chat text, plain or translated. getString() renders it.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface Component extends Message {
    /** Translation patterns by key ("%s" and "%1$s" take arguments), filled by whoever loads a language file. */
    Map<String, String> LANGUAGE = new ConcurrentHashMap<>();

    @Override
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }
}
