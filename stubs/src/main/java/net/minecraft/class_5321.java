// Stand-in for Minecraft's ResourceKey (intermediary class_5321): a location inside a registry.
package net.minecraft;

import java.util.Objects;

/**
 * Equal keys here are separate objects compared by value; the game interns them as one instance.
 */
public final class class_5321<T> {
    private final class_2960 registry;
    private final class_2960 location;

    private class_5321(class_2960 registry, class_2960 location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registryKey, class_2960 location) {
        return new class_5321<>(registryKey.location, location);
    }

    /** The key of a registry itself. */
    static <T> class_5321<class_2378<T>> registryKey(class_2960 location) {
        return new class_5321<>(new class_2960("minecraft", "root"), location);
    }

    public class_2960 method_29177() { return location; }

    @Override public boolean equals(Object o) {
        return o instanceof class_5321<?> k && k.registry.equals(registry) && k.location.equals(location);
    }

    @Override public int hashCode() { return Objects.hash(registry, location); }
}
