// Stand-in for Minecraft's Registry (intermediary class_2378): ids to values and back. An unknown id
// or value looks up as null.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_2378<T> {
    private final Map<class_2960, T> byId = new HashMap<>();
    private final Map<T, class_2960> byValue = new HashMap<>();

    void register(class_2960 id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
    }

    public class_2960 method_10221(T value) { return byValue.get(value); }

    public T method_10223(class_2960 id) { return byId.get(id); }
}
