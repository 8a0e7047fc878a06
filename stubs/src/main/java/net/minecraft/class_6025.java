// Stand-in for Minecraft's OwnableEntity (intermediary class_6025).
package net.minecraft;

public interface class_6025 {
    class_1297 method_35057();
}
