// Stand-in for Minecraft's BuiltInRegistries (intermediary class_7923): the entity type registry.
package net.minecraft;

public final class class_7923 {
    private class_7923() {}

    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>();

    static {
        for (class_1299<?> type : class_1299.ALL) field_41177.register(new class_2960(type.path), type);
    }
}
