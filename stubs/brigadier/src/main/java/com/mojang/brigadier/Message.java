// Stand-in for brigadier: the text of a command error (Minecraft's chat components are messages too).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
