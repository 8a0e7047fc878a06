// Stand-in for Minecraft's EntityType (intermediary class_1299): a few mobs (one ownable), the two
// bosses the mod names, and one type that is not a mob.
package net.minecraft;

import java.util.List;
import java.util.function.BiFunction;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1308> ZOMBIE = new class_1299<>("zombie", class_1308::new);
    public static final class_1299<class_1308> COW = new class_1299<>("cow", class_1308::new);
    public static final class_1299<Tamable> WOLF = new class_1299<>("wolf", Tamable::new);
    /** The ender dragon. */
    public static final class_1299<class_1308> field_6119 = new class_1299<>("ender_dragon", class_1308::new);
    /** The wither. */
    public static final class_1299<class_1308> field_6116 = new class_1299<>("wither", class_1308::new);
    public static final class_1299<class_1297> ARMOR_STAND = new class_1299<>("armor_stand", class_1297::new);

    static final List<class_1299<?>> ALL = List.of(ZOMBIE, COW, WOLF, field_6119, field_6116, ARMOR_STAND);

    final String path;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    private class_1299(String path, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.path = path;
        this.factory = factory;
    }

    public T method_5883(class_1937 level) { return factory.apply(this, level); }

    public String method_5882() { return "entity.minecraft." + path; }

    public static class_2960 method_5890(class_1299<?> type) { return class_7923.field_41177.method_10221(type); }

    /** A mob that can have an owner, as a tamed wolf. */
    public static final class Tamable extends class_1308 implements class_6025 {
        public class_1297 owner;

        Tamable(class_1299<?> type, class_1937 level) {
            super(type, level);
        }

        @Override
        public class_1297 method_35057() { return owner; }
    }
}
