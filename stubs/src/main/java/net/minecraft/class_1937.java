// Stand-in for Minecraft's Level (intermediary class_1937): a flat world whose surface is at y 64,
// its entities and its ticking block entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class class_1937 {
    public static final int SURFACE_Y = 64;

    private final class_5321<class_1937> dimension;
    public final class_5819 field_9229 = new class_5819(1L);
    protected final List<class_1297> entities = new ArrayList<>();
    protected final List<class_5562> blockEntityTickers = new ArrayList<>();

    protected class_1937(class_5321<class_1937> dimension) {
        this.dimension = dimension;
    }

    public class_5321<class_1937> method_27983() { return dimension; }

    public abstract List<? extends class_1657> method_18456();

    public int method_31607() { return -64; }

    public int method_31600() { return 320; }

    /** The first free block above the ground. */
    public int method_8624(class_2902.class_2903 type, int x, int z) { return SURFACE_Y; }

    /**
     * Always true, and takes the same entity twice; the game refuses an entity whose UUID is
     * already present.
     */
    public boolean method_8649(class_1297 entity) {
        entity.level = this;
        return entities.add(entity);
    }

    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) {
        return method_8390(type, box, e -> true);
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (type.isInstance(e) && e.method_5829().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public void addBlockEntityTicker(class_5562 ticker) {
        blockEntityTickers.add(ticker);
    }

    protected void tickBlockEntities() {
        for (class_5562 ticker : blockEntityTickers) {
            ticker.method_31703();
        }
    }
}
