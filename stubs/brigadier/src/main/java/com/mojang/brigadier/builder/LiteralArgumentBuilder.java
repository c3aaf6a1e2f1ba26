// Stand-in for brigadier: builds a node matched by one exact word.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private LiteralArgumentBuilder(String literal) {
        super(literal, null);
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }
}
