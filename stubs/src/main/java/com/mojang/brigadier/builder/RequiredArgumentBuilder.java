/* Stand-in for Brigadier's RequiredArgumentBuilder: a node that takes an argument, with its suggestions. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;
    private SuggestionProvider<S> suggestions;

    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider) {
        this.suggestions = provider;
        return this;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    /** The argument is greedy: it takes the rest of the line, which must not be empty. */
    @Override
    public int match(String input, int start, Map<String, Object> arguments) {
        if (start >= input.length()) {
            return -1;
        }
        arguments.put(name, type.parse(input.substring(start)));
        return input.length();
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        try {
            // Without a provider this gives nothing, where Brigadier asks the argument type; a
            // provider's CommandSyntaxException is dropped instead of passed on.
            return suggestions == null ? builder.buildFuture() : suggestions.getSuggestions(context, builder);
        } catch (CommandSyntaxException e) {
            return builder.buildFuture();
        }
    }
}
