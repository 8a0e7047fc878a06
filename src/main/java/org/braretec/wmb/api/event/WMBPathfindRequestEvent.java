/*
 * Lets listeners inspect a mob's pathfinding request and either cancel it or supply a replacement
 * path through one shared mutable Context. fire hands the same Context to every listener in
 * registration order, so a later listener sees an earlier one's changes and can overwrite its
 * path. The caller reads isCancelled and getPath after fire returns.
 */
package org.braretec.wmb.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.class_11;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1923;
import net.minecraft.class_2338;

/**
 * Fired before the pathfinder runs for a mob path request. Listeners can cancel
 * the request or provide a custom Path (set via setPath()).
 */
public final class WMBPathfindRequestEvent {
    private WMBPathfindRequestEvent() {}

    /** Mutable context for a single pathfinding request. */
    public static final class Context {
        public final class_1308 mob;
        public final String dimension;
        public final class_1923 originChunk;
        public final long targetBucket;
        public final int tickNow;
        public final class_2338 targetPos;
        public final class_1297 targetEntity;

        /**
         * Once set by cancel() this stays true, since nothing clears it, so one listener's cancel
         * cannot be undone by another.
         */
        private boolean cancel;
        private class_11 overridePath;

        public Context(
                class_1308 mob,
                String dimension,
                class_1923 originChunk,
                long targetBucket,
                int tickNow,
                class_2338 targetPos,
                class_1297 targetEntity
        ) {
            this.mob = mob;
            this.dimension = dimension;
            this.originChunk = originChunk;
            this.targetBucket = targetBucket;
            this.tickNow = tickNow;
            this.targetPos = targetPos;
            this.targetEntity = targetEntity;
        }

        public void cancel() {
            this.cancel = true;
        }

        public boolean isCancelled() {
            return cancel;
        }

        public void setPath(class_11 path) {
            this.overridePath = path;
        }

        /**
         * Null unless a listener called setPath; passing null to setPath clears an earlier
         * override.
         */
        public class_11 getPath() {
            return overridePath;
        }
    }

    private static final List<Consumer<Context>> LISTENERS = new CopyOnWriteArrayList<>();

    public static void register(Consumer<Context> listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    public static void unregister(Consumer<Context> listener) {
        LISTENERS.remove(listener);
    }

    public static void fire(Context ctx) {
        // Direct dispatch; listener errors are ignored
        for (Consumer<Context> l : LISTENERS) {
            // A throwing listener is skipped silently, but any changes it made to the Context
            // before failing remain.
            try { l.accept(ctx); } catch (Throwable ignored) {}
        }
    }
}
