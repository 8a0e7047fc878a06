/*
 * Keeps a count and a nanosecond total of AI steps in static atomics that recordAiDuration feeds
 * only while the volatile flag is set; start() zeroes both and raises the flag, and stop() lowers
 * it and returns the totals.
 */
package org.braretec.wmb.profile;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures executed AI steps between /wmb profile start and stop.
 */
public final class Profiler {
    private Profiler() {}

    private static volatile boolean active = false;
    private static final AtomicLong COUNT = new AtomicLong();
    private static final AtomicLong NANOS = new AtomicLong();

    /** Begins a fresh measurement; an earlier one is dropped. */
    public static void start() {
        COUNT.set(0L);
        NANOS.set(0L);
        active = true;
    }

    public static boolean isActive() {
        return active;
    }

    public static void recordAiDuration(long nanos) {
        if (!active) return;
        COUNT.incrementAndGet();
        NANOS.addAndGet(nanos);
    }

    public static Snapshot stop() {
        // The counters are not cleared, so calling stop again without a start returns the same
        // totals.
        active = false;
        return new Snapshot(COUNT.get(), NANOS.get());
    }

    public static final class Snapshot {
        public final long totalAiCount;
        public final long totalAiNanos;

        Snapshot(long totalAiCount, long totalAiNanos) {
            this.totalAiCount = totalAiCount;
            this.totalAiNanos = totalAiNanos;
        }

        public double avgAiMicros() {
            // Example: 4 steps totalling 2,000,000 ns give 500 µs each.
            return totalAiCount == 0 ? 0.0 : totalAiNanos / 1000.0 / totalAiCount;
        }
    }
}
