package org.braretec.wmb.spawn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.metrics.Metrics;

/**
 * AsyncSpawnManager precalculates candidate spawn positions per-chunk/dimension asynchronously.
 * It provides a fast nextOrRandom method that returns a previously computed candidate position,
 * or a locally computed random one when none is available. The manager avoids any blocking
 * on the server thread.
 */
public final class AsyncSpawnManager {
    /**
     * Volatile so the double-checked creation in ensurePool publishes a fully built executor to
     * other threads.
     */
    private static volatile ExecutorService pool;
    /**
     * One bounded queue per dimension and chunk. Entries are created on first request for that
     * chunk.
     */
    private static final Map<Key, ArrayBlockingQueue<class_2338>> BUFFERS = new ConcurrentHashMap<>();
    private static final Map<Key, Long> LAST_SCHEDULE = new ConcurrentHashMap<>();

    private static final int BUFFER_CAPACITY = 64;
    private static final int FILL_BATCH = 32;
    private static final long RESCHEDULE_COOLDOWN_MS = 50L;

    private AsyncSpawnManager() {}

    /**
     * The first caller fixes the pool size from config. Later config changes do not resize it.
     * Zero or negative sizes become one thread.
     */
    private static void ensurePool() {
        if (pool == null) {
            synchronized (AsyncSpawnManager.class) {
                if (pool == null) {
                    int threads = Math.max(1, WmbConfig.get().asyncSpawn.threadPoolSize);
                    // Core and maximum sizes are equal and the queue is unbounded, so execute
                    // queues work instead of rejecting it.
                    pool = new ThreadPoolExecutor(
                            threads,
                            threads,
                            60L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(),
                            new ThreadFactory() {
                                private final AtomicInteger idx = new AtomicInteger(1);
                                @Override public Thread newThread(Runnable r) {
                                    Thread t = new Thread(r, "WMB-AsyncSpawn-" + idx.getAndIncrement());
                                    // Daemon threads do not keep the JVM alive at shutdown.
                                    t.setDaemon(true);
                                    return t;
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Attempt to obtain a precomputed candidate; if none is available, schedule async fill
     * for the chunk and then return a locally computed random candidate so spawn flow is never blocked.
     */
    public static class_2338 nextOrRandom(class_3218 level, class_2818 chunk) {
        // If disabled via config, return immediate random candidate (no queue/pool overhead)
        if (!WmbConfig.get().asyncSpawn.enabled) {
            return randomPosInChunk(level, chunk);
        }
        ensurePool();
        // The queue lookup happens only when async spawning is enabled, so no buffers are created
        // while it is disabled.
        Key key = Key.of(level, chunk.method_12004());
        ArrayBlockingQueue<class_2338> q = BUFFERS.computeIfAbsent(key, k -> new ArrayBlockingQueue<>(BUFFER_CAPACITY));
        // poll returns null on an empty queue instead of waiting, so the calling thread never
        // blocks here.
        class_2338 polled = q.poll();
        if (polled != null) return polled;
        // Schedule background fill if not recently scheduled for this chunk
        maybeScheduleFill(level, chunk, q, key);
        // Fallback: produce a quick local random candidate (no world scanning)
        return randomPosInChunk(level, chunk);
    }

    private static void maybeScheduleFill(class_3218 level, class_2818 chunk, ArrayBlockingQueue<class_2338> q, Key key) {
        // Skips scheduling once more than 48 of the 64 slots are already filled.
        if (q.remainingCapacity() < 16) return; // already filled enough
        long now = System.currentTimeMillis();
        Long last = LAST_SCHEDULE.get(key);
        // Allows at most one fill per chunk every 50 ms.
        if (last != null && (now - last) < RESCHEDULE_COOLDOWN_MS) return; // don't flood scheduler
        LAST_SCHEDULE.put(key, now);
        ensurePool();
        pool.execute(() -> fillPositions(level, chunk.method_12004(), q, FILL_BATCH));
    }

    private static void fillPositions(class_3218 level, class_1923 cp, ArrayBlockingQueue<class_2338> q, int count) {
        // Lightweight metrics
        final boolean met = WmbConfig.get().metrics.enabled;
        final long start = met ? System.nanoTime() : 0L;
        // Generate random candidate positions within chunk and y range.
        // For performance we avoid expensive heightmap queries outside the server thread; use level bottom/top and random.
        int minY = level.method_31607();
        int maxY = level.method_31600();
        // Clamped to at least 1 because nextInt needs a positive bound. For example, minY -64 and
        // maxY 320 give height 384 and y in -64..319.
        int height = Math.max(1, maxY - minY);
        int x0 = cp.method_8326();
        int z0 = cp.method_8328();
        var rnd = ThreadLocalRandom.current();
        List<class_2338> local = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int x = x0 + rnd.nextInt(16);
            int z = z0 + rnd.nextInt(16);
            int y = minY + rnd.nextInt(height);
            local.add(new class_2338(x, y, z));
        }
        // offer drops a position when the queue is full instead of blocking the worker.
        for (class_2338 pos : local) {
            q.offer(pos);
        }
        if (met) {
            long nanos = System.nanoTime() - start;
            // Fills that time as zero nanoseconds are not recorded.
            if (nanos > 0) {
                Metrics.onAsyncSpawnFill(nanos, local.size());
            }
        }
    }

    /**
     * Same sampling as fillPositions, but it runs on the caller's thread and draws from field_9229
     * instead of ThreadLocalRandom.
     */
    private static class_2338 randomPosInChunk(class_3218 level, class_2818 chunk) {
        class_1923 cp = chunk.method_12004();
        int minY = level.method_31607();
        int maxY = level.method_31600();
        int height = Math.max(1, maxY - minY);
        int x = cp.method_8326() + level.field_9229.method_43048(16);
        int z = cp.method_8328() + level.field_9229.method_43048(16);
        int y = minY + level.field_9229.method_43048(height);
        return new class_2338(x, y, z);
    }

    /**
     * Equality and hashing depend only on the dimension id string and chunkKey.
     */
    private record Key(String dim, long chunkKey) {
        static Key of(class_3218 level, class_1923 cp) {
            return new Key(level.method_27983().method_29177().toString(), cp.method_8324());
        }
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return chunkKey == k.chunkKey && Objects.equals(dim, k.dim);
        }
        @Override public int hashCode() {
            // Multiplication binds tighter than XOR, so this is (dim hash × 31) ^ chunk hash.
            return dim.hashCode() * 31 ^ Long.hashCode(chunkKey);
        }
    }
}
