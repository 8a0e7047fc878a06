// Stand-in for Architectury's KeyMappingRegistry: the key mappings the client hands key presses to.
package dev.architectury.registry.client.keymappings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyMappingRegistry {
    private KeyMappingRegistry() {}

    public static final List<class_304> MAPPINGS = new CopyOnWriteArrayList<>();

    public static void register(class_304 mapping) {
        MAPPINGS.add(mapping);
    }
}
