/*
 * Registers the /wmb tree into a fresh Brigadier dispatcher and runs command strings against it.
 * It checks two things: the permission level that the tree's root requires, and that out-of-range
 * arguments are rejected while parsing, before any command body runs.
 */
package org.braretec.wmb.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** The ranges and the permission level that the /wmb tree declares. */
class WmbCommandsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own dispatcher with
     * the tree registered once.
     */
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    /**
     * Every command source in both tests is built from element 0 of method_3760().method_14571()
     * on a new server.
     */
    private final class_3222 player = new MinecraftServer().method_3760().method_14571().get(0);

    WmbCommandsTest() {
        WmbCommands.register(dispatcher);
    }

    @Test
    void callersBelowLevelTwoDoNotSeeTheTree() throws Exception {
        // Level 1 fails as a syntax error, because parsing does not reach a node whose requirement
        // the source fails; level 2 parses and the stats command returns 1.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("wmb stats", new class_2168(player, 1)));
        assertEquals(1, dispatcher.execute("wmb stats", new class_2168(player, 2)));
    }

    @Test
    void argumentRangesAreCheckedWhileParsing() throws Exception {
        class_2168 op = new class_2168(player, 4);
        // Each string is a command that is rejected in exactly one argument, a number or the
        // entity id. The command itself is passed as the assertion message, so a failure names the
        // string that was accepted.
        for (String bad : new String[] {"wmb heatmap 0", "wmb heatmap 33", "wmb regions top 0", "wmb regions top 101",
                "wmb stresstest start minecraft:zombie 0 16 100 20 4", "wmb stresstest start minecraft:zombie 10 3 100 20 4",
                "wmb stresstest start minecraft:zombie 10 16 99 20 4", "wmb stresstest start minecraft:zombie 10 16 100 201 4",
                "wmb stresstest start minecraft:zombie 10 16 100 20 65", "wmb stresstest start Not:An:Id"}) {
            assertThrows(CommandSyntaxException.class, () -> dispatcher.execute(bad, op), bad);
        }
        // 101 fails above but 100 runs, so the top count's upper bound is inclusive at 100.
        assertEquals(1, dispatcher.execute("wmb regions top 100", op));
    }
}
