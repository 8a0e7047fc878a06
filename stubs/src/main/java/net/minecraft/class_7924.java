// Stand-in for Minecraft's Registries (intermediary class_7924): the registry keys the mod names.
package net.minecraft;

public final class class_7924 {
    private class_7924() {}

    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.registryKey(new class_2960("dimension"));
}
