// Stand-in for brigadier: one node of the command tree, a literal word (no type) or a typed argument,
// with its permission check, command and children in the order they were added.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public final class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command,
                       SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
        this.suggestions = suggestions;
    }

    public void addChild(CommandNode<S> child) {
        children.put(child.name, child);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** The children to try at the reader: the literal the next whole word names, else every argument. */
    public Collection<CommandNode<S>> relevant(StringReader reader) {
        String line = reader.getString();
        int end = line.indexOf(' ', reader.getCursor());
        CommandNode<S> literal = children.get(line.substring(reader.getCursor(), end < 0 ? line.length() : end));
        if (literal != null && literal.type == null) return List.of(literal);
        return children.values().stream().filter(child -> child.type != null).toList();
    }

    /** Reads this node at the reader (a literal is only tried where relevant found its word), keeping an argument's value. */
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type == null) reader.setCursor(reader.getCursor() + name.length());
        else arguments.put(name, type.parse(reader));
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException {
        if (type != null) return suggestions != null ? suggestions.getSuggestions(context, builder)
                : type.listSuggestions(context, builder);
        if (name.startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) builder.suggest(name);
        return builder.buildFuture();
    }
}
