/*
 * Holds two listener lists that callers notify with a mob before and after its tick through
 * firePre and firePost. The copy-on-write lists let listeners register or unregister while a
 * dispatch is iterating without a ConcurrentModificationException, and null listeners are never
 * added.
 */
package org.braretec.wmb.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.class_1308;

/** Public helper for WMB tick-related events. */
public final class WMBEntityTickEvent {
    private WMBEntityTickEvent() {}

    private static final List<Consumer<class_1308>> PRE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<class_1308>> POST_LISTENERS = new CopyOnWriteArrayList<>();

    public static void registerPre(Consumer<class_1308> listener) {
        if (listener != null) PRE_LISTENERS.add(listener);
    }

    public static void unregisterPre(Consumer<class_1308> listener) {
        PRE_LISTENERS.remove(listener);
    }

    public static void registerPost(Consumer<class_1308> listener) {
        if (listener != null) POST_LISTENERS.add(listener);
    }

    public static void unregisterPost(Consumer<class_1308> listener) {
        POST_LISTENERS.remove(listener);
    }

    public static void firePre(class_1308 mob) {
        // Direct dispatch; listener errors are ignored
        for (Consumer<class_1308> l : PRE_LISTENERS) {
            // Listeners run in registration order; a Throwable from one is swallowed so the later
            // ones still run and the caller is not interrupted.
            try { l.accept(mob); } catch (Throwable ignored) {}
        }
    }

    public static void firePost(class_1308 mob) {
        for (Consumer<class_1308> l : POST_LISTENERS) {
            try { l.accept(mob); } catch (Throwable ignored) {}
        }
    }
}
