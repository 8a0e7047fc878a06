/*
 * Collects running totals in static counters that the server thread and worker threads can update
 * at once, using LongAdder so concurrent increments don't contend on one value. Each on... hook
 * bumps a count and, where one is given, adds a duration or size to a matching sum. snapshot()
 * copies the current sums into a plain Snapshot, and the Snapshot derives the averages from those
 * copies. Nothing ever resets the counters. Each counter is read separately, so a snapshot taken
 * during updates can pair a count with a sum that is one update apart.
 */
package org.braretec.wmb.metrics;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counts since start, fed from the server thread and the async workers. Callers only feed it while
 * metrics are enabled.
 */
public final class Metrics {
    private Metrics() {}

    /**
     * TICKS is the divisor for TICK_NANOS in avgTickMillis and tps.
     */
    private static final LongAdder TICKS = new LongAdder();
    private static final LongAdder TICK_NANOS = new LongAdder();
    private static final LongAdder AI_EXECUTED = new LongAdder();
    /**
     * Sums the interval each executed step ran with. Divided by AI_EXECUTED, it gives the average
     * interval: steps at intervals 1, 2 and 4 give 7 / 3 ≈ 2.33.
     */
    private static final LongAdder AI_INTERVAL_SUM = new LongAdder();
    private static final LongAdder AI_SKIPPED_DAB = new LongAdder();
    private static final LongAdder AI_SKIPPED_REGIONAL = new LongAdder();
    private static final LongAdder AI_SKIPPED_ENTITY = new LongAdder();
    private static final LongAdder AI_SKIPPED_VISIBILITY = new LongAdder();
    private static final LongAdder PATHFIND_COUNT = new LongAdder();
    private static final LongAdder PATHFIND_NANOS = new LongAdder();
    private static final LongAdder PATH_SHARED_PUBLISHED = new LongAdder();
    private static final LongAdder PATH_SHARED_CLAIMED = new LongAdder();
    private static final LongAdder SPAWN_FILL_BATCHES = new LongAdder();
    private static final LongAdder SPAWN_FILL_NANOS = new LongAdder();
    private static final LongAdder SPAWN_CANDIDATES = new LongAdder();
    private static final LongAdder TRACKER_TASKS = new LongAdder();
    private static final LongAdder TRACKER_TASK_NANOS = new LongAdder();
    /** The last queue size seen, not a sum. */
    private static final AtomicLong TRACKER_QUEUE_SIZE = new AtomicLong();

    public static void onServerTickDuration(long nanos) {
        TICKS.increment();
        TICK_NANOS.add(nanos);
    }

    public static void onAiStepExecuted(int interval) {
        AI_EXECUTED.increment();
        AI_INTERVAL_SUM.add(interval);
    }

    public static void onAiStepSkippedDab() { AI_SKIPPED_DAB.increment(); }

    public static void onAiStepSkippedRegional() { AI_SKIPPED_REGIONAL.increment(); }

    public static void onAiStepSkippedEntity() { AI_SKIPPED_ENTITY.increment(); }

    public static void onAiStepSkippedVisibility() { AI_SKIPPED_VISIBILITY.increment(); }

    public static void onPathfindDuration(long nanos) {
        PATHFIND_COUNT.increment();
        PATHFIND_NANOS.add(nanos);
    }

    public static void onPathSharedPublished() { PATH_SHARED_PUBLISHED.increment(); }

    public static void onPathSharedClaimed() { PATH_SHARED_CLAIMED.increment(); }

    /**
     * One call is one batch: it adds one to the batch count, adds its time, and adds its candidate
     * count.
     */
    public static void onAsyncSpawnFill(long nanos, int candidates) {
        SPAWN_FILL_BATCHES.increment();
        SPAWN_FILL_NANOS.add(nanos);
        SPAWN_CANDIDATES.add(candidates);
    }

    public static void onTrackerTaskDuration(long nanos) {
        TRACKER_TASKS.increment();
        TRACKER_TASK_NANOS.add(nanos);
    }

    public static void onTrackerQueueSize(int size) {
        // Later calls overwrite earlier ones, so with several writers the last set wins.
        TRACKER_QUEUE_SIZE.set(size);
    }

    /**
     * The totals cover everything since class load, because no method clears them.
     */
    public static Snapshot snapshot() {
        Snapshot s = new Snapshot();
        s.ticks = TICKS.sum();
        s.tickNanos = TICK_NANOS.sum();
        s.aiStepsExecuted = AI_EXECUTED.sum();
        s.aiIntervalSum = AI_INTERVAL_SUM.sum();
        s.aiStepsSkippedDab = AI_SKIPPED_DAB.sum();
        s.aiStepsSkippedRegional = AI_SKIPPED_REGIONAL.sum();
        s.aiStepsSkippedEntity = AI_SKIPPED_ENTITY.sum();
        s.aiStepsSkippedVisibility = AI_SKIPPED_VISIBILITY.sum();
        // The total is built from the four values already read, so within a snapshot the breakdown
        // always adds up to it exactly.
        s.aiStepsSkipped = s.aiStepsSkippedDab + s.aiStepsSkippedRegional + s.aiStepsSkippedEntity + s.aiStepsSkippedVisibility;
        s.pathfindCount = PATHFIND_COUNT.sum();
        s.pathfindNanos = PATHFIND_NANOS.sum();
        s.pathSharedPublished = PATH_SHARED_PUBLISHED.sum();
        s.pathSharedClaimed = PATH_SHARED_CLAIMED.sum();
        s.spawnFillBatches = SPAWN_FILL_BATCHES.sum();
        s.spawnFillNanos = SPAWN_FILL_NANOS.sum();
        s.spawnCandidateCount = SPAWN_CANDIDATES.sum();
        s.trackerTaskCount = TRACKER_TASKS.sum();
        s.trackerTaskNanos = TRACKER_TASK_NANOS.sum();
        s.trackerQueueSize = TRACKER_QUEUE_SIZE.get();
        return s;
    }

    /** The counts at one moment. Each average is 0 while nothing was counted. */
    public static final class Snapshot {
        /**
         * Filled only by snapshot(); the fields are public so the command output can read them
         * directly.
         */
        public long ticks, tickNanos;
        public long aiStepsExecuted, aiIntervalSum, aiStepsSkipped;
        public long aiStepsSkippedDab, aiStepsSkippedRegional, aiStepsSkippedEntity, aiStepsSkippedVisibility;
        public long pathfindCount, pathfindNanos, pathSharedPublished, pathSharedClaimed;
        public long spawnFillBatches, spawnFillNanos, spawnCandidateCount;
        public long trackerTaskCount, trackerTaskNanos, trackerQueueSize;

        public double avgInterval() {
            return aiStepsExecuted == 0 ? 0.0 : (double) aiIntervalSum / aiStepsExecuted;
        }

        public double avgPathfindMicros() {
            // Example: 3 calls totalling 6,000,000 ns give 6000 µs / 3 = 2000 µs.
            return pathfindCount == 0 ? 0.0 : pathfindNanos / 1000.0 / pathfindCount;
        }

        public double avgSpawnFillMillis() {
            return spawnFillBatches == 0 ? 0.0 : spawnFillNanos / 1_000_000.0 / spawnFillBatches;
        }

        public double avgTickMillis() {
            return ticks == 0 ? 0.0 : tickNanos / 1_000_000.0 / ticks;
        }

        /** A server runs at most 20 ticks a second; slower ticks lower it. */
        public double tps() {
            double ms = avgTickMillis();
            // Before any tick is counted, avgTickMillis is 0 and this returns 0. A 40 ms average
            // would give 25, which is capped to 20; a 100 ms average gives 10.
            return ms <= 0.0 ? 0.0 : Math.min(20.0, 1000.0 / ms);
        }

        public double avgTrackerTaskMillis() {
            return trackerTaskCount == 0 ? 0.0 : trackerTaskNanos / 1_000_000.0 / trackerTaskCount;
        }
    }
}
