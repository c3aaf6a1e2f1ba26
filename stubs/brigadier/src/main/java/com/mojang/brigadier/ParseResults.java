// Stand-in for brigadier: how far a line parsed against the command tree, ready to execute or to
// suggest from. Immutable: each step of the parse makes a new one.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ParseResults<S> {
    /** A node the line matched, over input[start, end). */
    record Step<S>(CommandNode<S> node, int start, int end) {
    }

    final S source;
    final String input;
    final int cursor;
    final Map<String, Object> arguments;
    final List<Step<S>> steps;
    final Command<S> command;
    final List<CommandSyntaxException> errors;

    ParseResults(S source, String input, int cursor, Map<String, Object> arguments, List<Step<S>> steps,
                 Command<S> command, List<CommandSyntaxException> errors) {
        this.source = source;
        this.input = input;
        this.cursor = cursor;
        this.arguments = arguments;
        this.steps = steps;
        this.command = command;
        this.errors = errors;
    }

    ParseResults<S> then(CommandNode<S> node, int start, int end, Map<String, Object> arguments) {
        List<Step<S>> more = new ArrayList<>(steps);
        more.add(new Step<>(node, start, end));
        return new ParseResults<>(source, input, end, arguments, more, node.getCommand(), List.of());
    }

    ParseResults<S> stop(int cursor, List<CommandSyntaxException> errors) {
        return new ParseResults<>(source, input, cursor, arguments, steps, command, errors);
    }

    boolean consumed() {
        return cursor >= input.length();
    }

    CommandContext<S> context() {
        return new CommandContext<>(source, arguments);
    }
}
