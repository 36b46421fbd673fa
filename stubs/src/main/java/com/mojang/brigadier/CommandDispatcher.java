// Stand-in for the host's com.mojang.brigadier.CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    /** Parses the input along the tree (literals before arguments, trying each branch) and runs the command found. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        List<CommandSyntaxException> errors = new ArrayList<>();
        CommandContext<S> context = find(root, reader, source, new HashMap<>(), errors);
        if (context == null) {
            // The last recorded argument error is thrown even when several branches failed,
            // whereas Brigadier rethrows a parse error only when exactly one was recorded.
            if (!errors.isEmpty()) throw errors.get(errors.size() - 1);
            reader.setCursor(0);
            throw CommandSyntaxException.create("Unknown or incomplete command", reader);
        }
        return context.getCommand().run(context);
    }

    /**
     * The first branch that reaches a command wins, searched depth first, and there are no
     * redirects or forks as in Brigadier.
     */
    private CommandContext<S> find(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args,
                                   List<CommandSyntaxException> errors) {
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) if (child instanceof LiteralCommandNode) ordered.add(child);
        for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode)) ordered.add(child);
        int start = reader.getCursor();
        for (CommandNode<S> child : ordered) {
            if (!child.canUse(source)) continue;
            Map<String, Object> childArgs = new HashMap<>(args);
            reader.setCursor(start);
            try {
                child.parse(reader, childArgs);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.create("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode)) errors.add(e);
                continue;
            }
            if (!reader.canRead()) {
                if (child.getCommand() != null) return new CommandContext<>(source, reader.getString(), childArgs, child.getCommand());
                continue;
            }
            reader.skip();
            CommandContext<S> found = find(child, reader, source, childArgs, errors);
            if (found != null) return found;
        }
        reader.setCursor(start);
        return null;
    }
}
