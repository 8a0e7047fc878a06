// Stand-in for Minecraft's MinecraftServer: one overworld with the local player (op, permission level
// 4), the command dispatcher, queued tasks and the tick: TickEvent.SERVER_PRE, each level's tick,
// TickEvent.SERVER_POST.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.TickEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * Only the overworld exists here, and the dispatcher has only commands registered by
 * CommandRegistrationEvent listeners, none of the game's own.
 */
public class MinecraftServer {
    public static final class_5321<class_1937> OVERWORLD = class_5321.method_29179(class_7924.field_41223, new class_2960("overworld"));

    private final Map<class_5321<class_1937>, class_3218> levels = new LinkedHashMap<>();
    private final class_3324 playerList;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public MinecraftServer() {
        class_3218 overworld = new class_3218(this, OVERWORLD);
        levels.put(OVERWORLD, overworld);
        class_3222 player = new class_3222(this, overworld, "Player", 4);
        player.method_33574(new class_243(0.5, class_1937.SURFACE_Y, 0.5));
        overworld.addPlayer(player);
        playerList = new class_3324(overworld.method_18456(), 8);
        overworld.populate();
        for (CommandRegistrationEvent listener : CommandRegistrationEvent.EVENT.listeners()) {
            // The build context and command selection are null here, where the game passes real
            // values.
            listener.register(dispatcher, null, null);
        }
    }

    public Iterable<class_3218> method_3738() { return levels.values(); }

    public class_3324 method_3760() { return playerList; }

    public class_3218 method_3847(class_5321<class_1937> key) { return levels.get(key); }

    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void tick() {
        for (TickEvent.Server listener : TickEvent.SERVER_PRE.listeners()) listener.tick(this);
        for (class_3218 level : levels.values()) level.tick();
        for (TickEvent.Server listener : TickEvent.SERVER_POST.listeners()) listener.tick(this);
    }

    /** Runs a command as the player; a parse error or an unknown command prints an error line. */
    public void runCommand(class_3222 player, String command) {
        try {
            dispatcher.execute(command, new class_2168(player, player.permissionLevel));
        } catch (CommandSyntaxException e) {
            // This is printed here, while the game sends failures to the player as chat.
            System.out.println("[failure] " + e.getMessage());
        }
    }
}
