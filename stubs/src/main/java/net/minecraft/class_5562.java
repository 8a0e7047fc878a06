// Stand-in for Minecraft's TickingBlockEntity (intermediary class_5562).
package net.minecraft;

public interface class_5562 {
    void method_31703();

    class_2338 method_31705();
}
