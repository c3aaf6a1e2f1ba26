// Stand-in for brigadier: holds the registered command tree, parses lines against it, runs them and
// suggests completions for a partial line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final Message UNKNOWN_COMMAND = () -> "Unknown or incomplete command";
    private static final Message UNKNOWN_ARGUMENT = () -> "Incorrect argument for command";
    private static final Message TRAILING =
            () -> "Expected whitespace to end one argument, but found trailing data";

    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (!parse.consumed()) {
            if (parse.errors.size() == 1) throw parse.errors.get(0);
            throw new CommandSyntaxException(parse.steps.isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT,
                    parse.input, parse.cursor);
        }
        if (parse.command == null) throw new CommandSyntaxException(UNKNOWN_COMMAND, parse.input, parse.cursor);
        return parse.command.run(parse.context());
    }

    public ParseResults<S> parse(String input, S source) {
        return parse(root, new StringReader(input),
                new ParseResults<>(source, input, 0, Map.of(), List.of(), null, List.of()));
    }

    /**
     * Tries each usable child of node at the reader (a literal spelled by the next word, else every
     * argument) and goes on from those that parse. Of several ways, the first that reads the whole line
     * wins, then the first without errors, else the earliest child.
     */
    private ParseResults<S> parse(CommandNode<S> node, StringReader reader, ParseResults<S> sofar) {
        int start = reader.getCursor();
        ParseResults<S> best = null;
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : node.relevant(reader)) {
            if (!child.canUse(sofar.source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> arguments = new HashMap<>(sofar.arguments);
            try {
                child.parse(r, arguments);
                if (r.canRead() && r.peek() != ' ') throw new CommandSyntaxException(TRAILING, r.getString(), r.getCursor());
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            ParseResults<S> result = sofar.then(child, start, r.getCursor(), arguments);
            if (r.canRead(2)) {
                r.skip();
                result = parse(child, r, result);
            }
            if (best == null || better(result, best)) best = result;
        }
        return best != null ? best : sofar.stop(start, errors);
    }

    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        if (a.consumed() != b.consumed()) return a.consumed();
        return a.errors.isEmpty() && !b.errors.isEmpty();
    }

    /** Completions for the end of the parsed line: what the children of the node before the last word offer. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        int cursor = parse.input.length();
        CommandNode<S> parent = root;
        int start = 0;
        for (ParseResults.Step<S> step : parse.steps) {
            if (cursor <= step.end()) {
                start = step.start();
                break;
            }
            parent = step.node();
            start = Math.min(step.end() + 1, cursor);
        }
        CommandContext<S> context = parse.context();
        List<Suggestion> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.source)) continue;
            try {
                all.addAll(child.listSuggestions(context, new SuggestionsBuilder(parse.input, start)).join().getList());
            } catch (CommandSyntaxException e) {
                // a suggestion provider that fails offers nothing
            }
        }
        all.sort(Comparator.comparing(Suggestion::text));
        return CompletableFuture.completedFuture(new Suggestions(all.stream().distinct().toList()));
    }
}
