package org.braretec.wmb;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import net.fabricmc.loader.Launcher;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Starts the stand-in game through the launcher, so the mixins are applied, and drives it with console
 * lines. Each test class runs in a JVM of its own, so each gets a fresh game.
 */
public final class Game {
    private Game() {}

    public static final Path CONFIG = Path.of("config", "wmb.json");
    private static Function<String, String> console;
    /** What the game printed while it started. */
    public static String startOutput;

    /** Starts the game with the given config file, or with none when configJson is null. */
    public static void start(String configJson) throws Exception {
        Files.deleteIfExists(CONFIG);
        if (configJson != null) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, configJson);
        }
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                out.write(b);
                captured.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            console = Launcher.start();
        } finally {
            System.setOut(out);
        }
        startOutput = captured.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines and returns what they printed. */
    public static String run(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) sb.append(console.apply(line));
        return sb.toString();
    }

    /** Calls a static method of the game's copy of the given class, so it sees the running game. */
    public static Object probe(Class<?> owner, String method, Object... args) throws Exception {
        Class<?> inGame = Launcher.gameLoader().loadClass(owner.getName());
        for (Method m : inGame.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error error) throw error;
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The number after "key=" in the text, for example aiExecuted=12. */
    public static double value(String text, String key) {
        int i = text.lastIndexOf(key + "=");
        if (i < 0) throw new AssertionError("no " + key + " in: " + text);
        String rest = text.substring(i + key.length() + 1);
        return Double.parseDouble(rest.split("[^0-9.\\-]")[0]);
    }

    // The helpers below run in the game, called from probes.

    public static class_3218 level() {
        return class_310.method_1551().server.method_3847(MinecraftServer.OVERWORLD);
    }

    public static class_3222 player() {
        return level().method_18456().get(0);
    }

    /** A new entity of the type, on the ground at x, z. */
    public static class_1297 spawn(String type, double x, double z) {
        class_1297 e = class_7923.field_41177.method_10223(new class_2960(type)).method_5883(level());
        e.method_33574(new class_243(x, 64, z));
        level().method_8649(e);
        return e;
    }

    public static class_1308 mob(int id) {
        for (class_1297 e : level().method_18467(class_1297.class, new class_238(-1e6, -1e3, -1e6, 1e6, 1e3, 1e6))) {
            if (e.method_5628() == id) return (class_1308) e;
        }
        return null;
    }
}
