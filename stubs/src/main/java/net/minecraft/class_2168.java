// Stand-in for Minecraft's CommandSourceStack (intermediary class_2168): the player who runs a command
// and the player's permission level. Replies and failures are printed to the console.
package net.minecraft;

import java.util.function.Supplier;

public class class_2168 {
    private final class_3222 player;
    private final int permissionLevel;

    public class_2168(class_3222 player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public class_3222 method_9207() { return player; }

    public boolean method_9259(int level) { return permissionLevel >= level; }

    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        System.out.println("[chat] " + message.get().getString());
    }

    public void method_9213(class_2561 message) {
        System.out.println("[failure] " + message.getString());
    }
}
