/* Stand-in for Brigadier's CommandDispatcher: holds the command trees, runs typed lines and lists completions. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Parses the line down the nodes and runs the command of the node where the line ends. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = find(roots, input, 0, arguments);
        if (command == null) {
            // Every failure gives this one message, unlike Brigadier, which reports distinct
            // errors with a cursor position.
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> find(List<ArgumentBuilder<S, ?>> nodes, String input, int start, Map<String, Object> arguments) {
        for (ArgumentBuilder<S, ?> node : nodes) {
            int end = node.match(input, start, arguments);
            Command<S> command = end == input.length() ? node.getCommand()
                    : end >= 0 && input.charAt(end) == ' ' ? find(node.getChildren(), input, end + 1, arguments) : null;
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    /** The completions of the last word of the line: literal names, or the argument's suggestions. */
    public Suggestions getCompletionSuggestions(String input, S source) {
        // Takes the raw line and returns the list at once; Brigadier's method takes parse results
        // and returns a future.
        return new Suggestions(complete(roots, input, 0, new CommandContext<>(source, new HashMap<>())));
    }

    private List<String> complete(List<ArgumentBuilder<S, ?>> nodes, String input, int start, CommandContext<S> context) {
        for (ArgumentBuilder<S, ?> node : nodes) {
            int end = node.match(input, start, context.getArguments());
            if (end >= 0 && end < input.length() && input.charAt(end) == ' ') {
                return complete(node.getChildren(), input, end + 1, context);
            }
        }
        List<String> found = new ArrayList<>();
        for (ArgumentBuilder<S, ?> node : nodes) {
            found.addAll(node.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
        }
        return found;
    }
}
