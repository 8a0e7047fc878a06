// Stand-in for the game's main class: the console of the singleplayer game. Each line is a command or
// a verb (tick, tp, key, click, release, drag, scroll, screenshot); what it prints is also returned.
package net.minecraft.client.main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The game's Main reads launch arguments and starts the client; this one has no main method and
 * runs one console line per call.
 */
public class Main implements Function<String, String> {
    private final class_310 client = new class_310(new MinecraftServer());

    @Override
    public String apply(String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                out.write(b);
                captured.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            handle(line.trim());
        } catch (Exception e) {
            System.out.println("[error] " + e);
        } finally {
            System.out.flush();
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    private void handle(String line) throws IOException {
        MinecraftServer server = client.server;
        class_3222 player = server.method_3760().method_14571().get(0);
        String[] a = line.split("\\s+");
        if (line.startsWith("/")) {
            server.runCommand(player, line.substring(1));
        } else {
            switch (a[0]) {
                case "" -> {}
                case "tick" -> {
                    for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) {
                        // Server and client tick in lockstep on one thread here, where the game
                        // runs the integrated server on its own thread.
                        server.tick();
                        server.runTasks();
                        client.tick();
                    }
                }
                case "tp" -> player.method_33574(new class_243(num(a[1]), num(a[2]), num(a[3])));
                case "key" -> {
                    client.keyPress(Integer.parseInt(a[1]));
                    client.tick();
                }
                case "click" -> client.click(num(a[1]), num(a[2]), button(a));
                case "release" -> client.release(num(a[1]), num(a[2]), button(a));
                case "drag" -> client.drag(num(a[1]), num(a[2]), button(a));
                case "scroll" -> client.scroll(num(a[1]), num(a[2]), num(a[3]));
                case "screenshot" -> client.screenshot(new File(a[1]));
                default -> System.out.println("[error] Unknown console verb: " + a[0]);
            }
        }
        // Queued tasks run between ticks, as on a real server.
        server.runTasks();
        client.runTasks();
        if (client.field_1755 != null) client.render();
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static int button(String[] a) {
        return a.length > 3 ? Integer.parseInt(a[3]) : 0;
    }
}
