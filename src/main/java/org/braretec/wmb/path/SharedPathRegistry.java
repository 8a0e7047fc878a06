/*
 * Lets one mob reuse a path just computed for the same dimension, origin chunk and target bucket.
 * publish stores the path with its tick, and tryClaim hands it out at most once while its age is
 * within the caller's TTL. All callers share one static concurrent map, which is pruned on each
 * publish.
 */
package org.braretec.wmb.path;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_11;
import net.minecraft.class_1923;

import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.metrics.Metrics;

/**
 * In-flight registry of recently created Paths keyed by (dimension, originChunk, targetBucket).
 * Allows a mob targeting the same goal to reuse a published Path instance once.
 */
public final class SharedPathRegistry {
    private SharedPathRegistry() {}

    private static final ConcurrentMap<Key, Entry> MAP = new ConcurrentHashMap<>();

    public static void publish(String dimKey, class_1923 originChunk, long targetBucket, class_11 path, int tickNow) {
        if (path == null) return;
        Key k = new Key(dimKey, originChunk.method_8324(), targetBucket);
        // Entries a claim at this tick would find expired are dropped, so unclaimed ones don't pile up
        int ttlTicks = WmbConfig.get().pathfinding.shareTtlTicks;
        // Pruning uses the configured shareTtlTicks, while tryClaim uses the ttlTicks passed to
        // it. A negative age counts as expired in both.
        MAP.values().removeIf(e -> tickNow - e.tick < 0 || tickNow - e.tick > ttlTicks);
        // A new publish for the same key replaces the old entry, claimed or not, and gives it a
        // fresh single claim.
        MAP.put(k, new Entry(path, tickNow));
        // Update metrics
        if (WmbConfig.get().metrics.enabled) {
            Metrics.onPathSharedPublished();
        }
    }

    public static class_11 tryClaim(String dimKey, class_1923 originChunk, long targetBucket, int tickNow, int ttlTicks) {
        Key k = new Key(dimKey, originChunk.method_8324(), targetBucket);
        Entry e = MAP.get(k);
        if (e == null) return null;
        int age = tickNow - e.tick;
        if (age < 0 || age > ttlTicks) {
            // expired
            MAP.remove(k, e);
            return null;
        }
        // A claimed entry stays in the map until a later publish prunes it, but it returns null
        // here.
        if (e.claimed) return null;
        e.claimed = true;
        // Update metrics
        if (WmbConfig.get().metrics.enabled) {
            Metrics.onPathSharedClaimed();
        }
        return e.path;
    }

    private static final class Entry {
        final class_11 path;
        final int tick;
        volatile boolean claimed = false;
        Entry(class_11 path, int tick) { this.path = path; this.tick = tick; }
    }

    private record Key(String dim, long originChunk, long targetBucket) {
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return originChunk == k.originChunk && targetBucket == k.targetBucket && Objects.equals(dim, k.dim);
        }

        @Override
        public int hashCode() {
            int h = dim.hashCode();
            h = 31 * h + Long.hashCode(originChunk);
            h = 31 * h + Long.hashCode(targetBucket);
            return h;
        }
    }
}
