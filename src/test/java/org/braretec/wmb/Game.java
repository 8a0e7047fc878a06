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
}
