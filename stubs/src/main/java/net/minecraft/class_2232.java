// Stand-in for Minecraft's EntitySummonArgument (intermediary class_2232): parses an entity id as a
// resource location.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class class_2232 {
    private class_2232() {}

    public static ArgumentType<class_2960> method_9441() {
        return word -> {
            try {
                return new class_2960(word);
            } catch (IllegalArgumentException e) {
                throw new CommandSyntaxException(e.getMessage());
            }
        };
    }

    /**
     * Unlike the game, does not check that the id names an entity type that may be summoned.
     */
    public static class_2960 method_9443(CommandContext<class_2168> context, String name) {
        return context.getArgument(name, class_2960.class);
    }
}
