// Stand-in for Minecraft's Minecraft client (intermediary class_310): the singleplayer client with
// its integrated server, the open screen, queued tasks, key presses and mouse input, and a
// screenshot of the open screen. The GUI is 854x480.
package net.minecraft;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.registry.client.keymappings.KeyMappingRegistry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import net.minecraft.server.MinecraftServer;

public class class_310 {
    public static final int WIDTH = 854, HEIGHT = 480;
    private static class_310 instance;

    public final MinecraftServer server;
    public final class_327 font = new class_327();
    public class_1657 field_1724;
    public class_437 field_1755;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private double mouseX, mouseY;

    public class_310(MinecraftServer server) {
        this.server = server;
        this.field_1724 = server.method_3760().method_14571().get(0);
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(this, WIDTH, HEIGHT);
    }

    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void tick() {
        runTasks();
        for (ClientTickEvent.Client listener : ClientTickEvent.CLIENT_POST.listeners()) listener.tick(this);
    }

    /** To the open screen, or else to the key mappings of that key. */
    public void keyPress(int key) {
        if (field_1755 != null) {
            field_1755.method_25404(key, 0, 0);
            return;
        }
        for (class_304 mapping : KeyMappingRegistry.MAPPINGS) {
            if (mapping.key == key) mapping.click();
        }
    }

    public void click(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        if (field_1755 != null) field_1755.method_25402(x, y, button);
    }

    public void release(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        if (field_1755 != null) field_1755.method_25406(x, y, button);
    }

    public void drag(double x, double y, int button) {
        double dx = x - mouseX, dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (field_1755 != null) field_1755.method_25403(x, y, button, dx, dy);
    }

    public void scroll(double x, double y, double delta) {
        mouseX = x;
        mouseY = y;
        if (field_1755 != null) field_1755.method_25401(x, y, delta);
    }

    /** Draws a frame of the open screen, as the game does many times a second. */
    public BufferedImage render() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        if (field_1755 != null) field_1755.method_25394(new class_332(image), (int) mouseX, (int) mouseY, 0.0F);
        return image;
    }

    public void screenshot(File file) throws IOException {
        ImageIO.write(render(), "png", file);
    }
}
