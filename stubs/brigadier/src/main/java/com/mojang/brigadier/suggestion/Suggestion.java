// Stand-in for brigadier: one completion, the text to put in the line from index start to its end.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
}
