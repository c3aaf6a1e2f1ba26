// Stand-in for brigadier: a command error whose message is made from a value.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

import java.util.function.Function;

public class DynamicCommandExceptionType {
    private final Function<Object, Message> function;

    public DynamicCommandExceptionType(Function<Object, Message> function) {
        this.function = function;
    }

    /**
     * Unlike brigadier, the exception made here does not record this type as its getType().
     */
    public CommandSyntaxException create(Object value) {
        return new CommandSyntaxException(function.apply(value));
    }

    public CommandSyntaxException createWithContext(StringReader reader, Object value) {
        return new CommandSyntaxException(function.apply(value), reader.getString(), reader.getCursor());
    }
}
