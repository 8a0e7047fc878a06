/*
 * Runs a timed load scenario in one dimension, with all state held in static fields. start records
 * the scenario, the dimension key and a metrics snapshot, and builds a ring of waypoints.
 * onServerTick is meant to be called once per server tick: it spawns mobs in batches, periodically
 * sends every tracked mob toward the current waypoint and then advances it, and calls stop when
 * the duration is reached. stop optionally discards the tagged mobs, prints the metric deltas
 * since start, and resets the state; the public entry points synchronize on the class so only one
 * scenario runs at a time.
 */
package org.braretec.wmb.test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.braretec.wmb.metrics.Metrics;

/**
 * Orchestrates an artificial stress test scenario for experimentation.
 *
 * This class exposes start/stop and tick hooks.
 */
public final class StressTestManager {
    private StressTestManager() {}

    /**
     * Holds the scenario values without validating them; start clamps count to at least 0 and
     * waypoints to at least 1. With radius 0 or less, spawnOne's nextDouble(0, radius) throws,
     * which it catches, so every spawn counts as failed.
     */
    public static final class ScenarioConfig {
        public final class_1299<? extends class_1308> entityType;
        public final int count;           // total entities to spawn
        public final int radius;          // spawn radius around center (blocks)
        /**
         * Compared with ticksElapsed after each counted tick, so 0 or a negative value ends the
         * test after the first tick.
         */
        public final int durationTicks;   // duration of test
        public final int pathEveryTicks;  // how often to set new wander targets
        public final int waypoints;       // number of waypoints along ring
        public final boolean cleanupOnStop; // whether to discard spawned entities on stop
        public final class_2338 center;     // center of the test area
        /**
         * Read only when the level's namespace is not "minecraft", as the name bytes for levelId.
         */
        public final String dimensionId;  // target dimension id

        public ScenarioConfig(
                class_1299<? extends class_1308> entityType,
                int count,
                int radius,
                int durationTicks,
                int pathEveryTicks,
                int waypoints,
                boolean cleanupOnStop,
                class_2338 center,
                String dimensionId
        ) {
            this.entityType = entityType;
            this.count = count;
            this.radius = radius;
            this.durationTicks = durationTicks;
            this.pathEveryTicks = pathEveryTicks;
            this.waypoints = waypoints;
            this.cleanupOnStop = cleanupOnStop;
            this.center = center;
            this.dimensionId = dimensionId;
        }
    }

    private static boolean running = false;
    private static ScenarioConfig cfg;
    private static UUID levelId;
    /**
     * Used on every tick to look up the live level from the server, so the scenario follows the
     * dimension rather than a held level object.
     */
    private static class_5321<class_1937> dimKey;
    private static int ticksElapsed;
    /**
     * Wall-clock base for durMs in both reports; System.nanoTime differences are clamped to at
     * least 0 there.
     */
    private static long startNanos;

    // snapshot for before/after
    private static Metrics.Snapshot pre;

    // tracked entities
    private static final List<UUID> entityIds = new ArrayList<>();

    // summary accumulation
    private static int spawnRemaining;
    /**
     * attempted always equals succeeded plus failed, because each loop pass in onServerTick bumps
     * one of them and this counter together.
     */
    private static int spawnAttempted;
    private static int spawnSucceeded;
    private static int spawnFailed;
    private static int pathOrdersIssued;
    private static List<class_2338> waypointList;
    private static int waypointIndex;

    private static final String TAG = "wmb_stress";
    private static final int SPAWN_BATCH = 64;

    public static synchronized boolean isRunning() {
        return running;
    }

    /**
     * Returns false and changes nothing if a scenario is already running; otherwise it resets
     * every counter so reports cover only this run.
     */
    public static synchronized boolean start(class_3218 level, ScenarioConfig scenario) {
        if (running) return false;
        running = true;
        cfg = scenario;
        dimKey = level.method_27983();
        // Name-based UUIDs from String.getBytes use the platform default charset; vanilla
        // dimensions hash "minecraft:" plus the path, others hash scenario.dimensionId.
        levelId = level.method_27983().method_29177().method_12836().equals("minecraft") ?
                UUID.nameUUIDFromBytes(("minecraft:" + level.method_27983().method_29177().method_12832()).getBytes()) :
                UUID.nameUUIDFromBytes(scenario.dimensionId.getBytes());
        // reset counters & timings
        ticksElapsed = 0;
        startNanos = System.nanoTime();
        pre = Metrics.snapshot();
        entityIds.clear();
        // A negative count becomes 0, so no spawning happens but ticks still run to the duration.
        spawnRemaining = Math.max(0, cfg.count);
        spawnAttempted = 0;
        spawnSucceeded = 0;
        spawnFailed = 0;
        pathOrdersIssued = 0;
        // buildWaypoints below receives at least 1, so the list is never empty and the modulo on
        // waypointList.size() in onServerTick never divides by zero.
        waypointIndex = 0;

        // prepare waypoints (ring positions)
        waypointList = buildWaypoints(cfg.center, cfg.radius, Math.max(1, cfg.waypoints));
        return true;
    }

    /**
     * Order matters: cleanup reads entityIds, finalizeReport reads cfg, pre and the counters, and
     * only after both are those cleared.
     */
    public static synchronized void stop(class_3218 level) {
        if (!running) return;
        // cleanup
        if (cfg.cleanupOnStop) {
            cleanup(level);
        }
        // finalize report
        finalizeReport(level);
        running = false;
        cfg = null;
        entityIds.clear();
        waypointList = null;
    }

    /**
     * If the dimension cannot be found this tick, it returns before ticksElapsed is incremented,
     * so the duration only advances while the level is present.
     */
    public static synchronized void onServerTick(MinecraftServer server) {
        if (!running) return;
        class_3218 level = server.method_3847(dimKey);
        if (level == null) return;

        // spawn in small batches per tick to avoid hitching
        if (spawnRemaining > 0) {
            // Spreads spawning over ticks: a count of 150 spawns 64, then 64, then 22.
            int batch = Math.min(SPAWN_BATCH, spawnRemaining);
            for (int i = 0; i < batch; i++) {
                if (spawnOne(level)) {
                    spawnSucceeded++;
                } else {
                    spawnFailed++;
                }
                spawnAttempted++;
                // A failed spawn still uses up one of the remaining spawns; failures are never
                // retried.
                spawnRemaining--;
            }
        }

        ticksElapsed++;
        // periodically drive movement goals
        if (cfg.pathEveryTicks > 0 && (ticksElapsed % cfg.pathEveryTicks) == 0) {
            drivePaths(level);
        }

        // rotate waypoints to keep them "moving" (imitate player movement)
        if (cfg.pathEveryTicks > 0 && (ticksElapsed % cfg.pathEveryTicks) == 0) {
            // Runs after drivePaths, so each order uses the index from before the increment: with
            // pathEvery 20 and 4 waypoints, tick 20 targets waypoint 0, tick 40 waypoint 1, and
            // after tick 80 the index wraps to 0.
            waypointIndex = (waypointIndex + 1) % waypointList.size();
        }

        if (ticksElapsed >= cfg.durationTicks) {
            // stop is synchronized too, and Java locks are re-entrant, so calling it while holding
            // the class lock works.
            stop(level);
        }
    }

    /**
     * Places count points at angles 2πi/count on a circle at the center's Y, rounding the offsets;
     * center (0,64,0), radius 10, count 4 gives (10,64,0), (0,64,10), (-10,64,0) and (0,64,-10).
     */
    private static List<class_2338> buildWaypoints(class_2338 center, int radius, int count) {
        List<class_2338> pts = new ArrayList<>(count);
        if (radius <= 0) radius = 1;
        for (int i = 0; i < count; i++) {
            double ang = (2.0 * Math.PI * i) / count;
            int dx = (int) Math.round(Math.cos(ang) * radius);
            int dz = (int) Math.round(Math.sin(ang) * radius);
            pts.add(center.method_10069(dx, 0, dz));
        }
        return pts;
    }

    private static boolean spawnOne(class_3218 level) {
        try {
            ThreadLocalRandom rnd = ThreadLocalRandom.current();
            double ang = rnd.nextDouble(0, 2 * Math.PI);
            // The distance is uniform in [0, radius), so spawns cluster more densely near the
            // center than a uniform spread over the disc would.
            double r = rnd.nextDouble(0, cfg.radius);
            int x = cfg.center.method_10263() + (int) Math.round(Math.cos(ang) * r);
            int z = cfg.center.method_10260() + (int) Math.round(Math.sin(ang) * r);
            // Y is one above the method_8624 heightmap value for that column, so each mob is
            // placed at the surface the heightmap reports.
            int y = level.method_8624(class_2902.class_2903.field_13203, x, z) + 1;

            class_1308 mob = cfg.entityType.method_5883(level);
            if (mob == null) return false;
            mob.method_33574(new class_243(x + 0.5, y, z + 0.5));
            // The tag is what cleanup checks before discarding, so mobs without it are never
            // removed.
            mob.method_5780(TAG);
            if (!level.method_8649(mob)) return false;
            // Only mobs the level accepted are tracked; those rejected are counted as failed.
            entityIds.add(mob.method_5667());
            return true;
        } catch (Throwable t) {
            // ignore individual spawn failures
            return false;
        }
    }

    private static void drivePaths(class_3218 level) {
        if (waypointList == null || waypointList.isEmpty()) return;
        class_2338 wpCenter = waypointList.get(waypointIndex);
        // Iterates a copy of entityIds, so the tracked list can change without disturbing this
        // loop.
        for (UUID id : new ArrayList<>(entityIds)) {
            // Mobs that can no longer be found, or that are not class_1308, are skipped and stay
            // in entityIds.
            class_1297 e = level.method_14190(id);
            if (e instanceof class_1308 mob) {
                // Nudge navigation toward the next waypoint center (approximation)
                int y = level.method_8624(class_2902.class_2903.field_13203,
                        wpCenter.method_10263(), wpCenter.method_10260()) + 1;
                double tx = wpCenter.method_10263() + 0.5;
                double tz = wpCenter.method_10260() + 0.5;
                try {
                    if (mob.method_5942() != null) {
                        // Counted whenever the call returns without throwing; its return value is
                        // not checked, so the count is orders sent, not paths found.
                        mob.method_5942().method_6337(tx, y, tz, 1.2);
                        pathOrdersIssued++;
                    }
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Discards only entities that are found, pass method_5805 and still carry TAG.
     */
    private static void cleanup(class_3218 level) {
        for (UUID id : new ArrayList<>(entityIds)) {
            class_1297 e = level.method_14190(id);
            if (e != null && e.method_5805() && e.method_5752().contains(TAG)) {
                e.method_31472();
            }
        }
        // entityIds cleared in stop() after report
    }

    private static void finalizeReport(class_3218 level) {
        Metrics.Snapshot post = Metrics.snapshot();
        long endNanos = System.nanoTime();
        long durNanos = Math.max(0L, endNanos - startNanos);

        // Every figure is post minus pre from the global Metrics, so it includes activity from
        // anything else on the server during the run, not only the test mobs.
        long aiExec = post.aiStepsExecuted - pre.aiStepsExecuted;
        long aiSkip = post.aiStepsSkipped - pre.aiStepsSkipped;
        long aiSkipDab = post.aiStepsSkippedDab - pre.aiStepsSkippedDab;
        long aiSkipEnt = post.aiStepsSkippedEntity - pre.aiStepsSkippedEntity;
        long aiSkipVis = post.aiStepsSkippedVisibility - pre.aiStepsSkippedVisibility;

        long pfCount = post.pathfindCount - pre.pathfindCount;
        long pfNanos = post.pathfindNanos - pre.pathfindNanos;

        long sharedPub = post.pathSharedPublished - pre.pathSharedPublished;
        long sharedClaim = post.pathSharedClaimed - pre.pathSharedClaimed;

        // For example, 5,000,000 ns over 2,000 pathfinds gives 2.50 microseconds; zero pathfinds
        // reports 0.0 instead of dividing by zero.
        double avgPfMicros = (pfCount == 0) ? 0.0 : (pfNanos / 1000.0 / pfCount);

        StringBuilder sb = new StringBuilder();
        sb.append("[WMB] StressTest Report\n");
        sb.append("Scenario: ").append(cfg.entityType != null ? class_1299.method_5890(cfg.entityType).toString() : "?")
          .append(" count=").append(cfg.count)
          .append(" radius=").append(cfg.radius)
          .append(" durationTicks=").append(cfg.durationTicks)
          .append(" pathEvery=").append(cfg.pathEveryTicks)
          .append(" waypoints=").append(cfg.waypoints)
          .append(" cleanup=").append(cfg.cleanupOnStop)
          .append("\n");
        sb.append("Runtime: ticks=").append(ticksElapsed)
          .append(" durMs=").append(String.format(Locale.ROOT, "%.2f", durNanos / 1_000_000.0))
          .append("\n");
        sb.append("Spawns: attempted=").append(spawnAttempted)
          .append(" succeeded=").append(spawnSucceeded)
          .append(" failed=").append(spawnFailed)
          .append("\n");
        sb.append("Path: ordersIssued=").append(pathOrdersIssued)
          .append(" shared{pub=").append(sharedPub).append(",claim=").append(sharedClaim).append("}")
          .append("\n");
        sb.append("AI: executed=").append(aiExec)
          .append(" skipped=").append(aiSkip)
          .append(" [dab=").append(aiSkipDab).append(",entity=").append(aiSkipEnt).append(",visibility=").append(aiSkipVis).append("]")
          .append(" avgPfMicros=").append(String.format(Locale.ROOT, "%.2f", avgPfMicros))
          .append(" pfCount=").append(pfCount)
          .append("\n");

        // The report goes to standard output and is not returned; Locale.ROOT keeps the decimal
        // separator a dot whatever the server locale.
        System.out.println(sb.toString());
    }

    public static synchronized String statusString() {
        if (!running) return "[WMB] StressTest: idle";
        return String.format(Locale.ROOT,
                "[WMB] StressTest: running ticks=%d remaining=%d spawns{attempted=%d,ok=%d,fail=%d} pathOrders=%d",
                ticksElapsed, spawnRemaining, spawnAttempted, spawnSucceeded, spawnFailed, pathOrdersIssued
        );
    }

    /**
     * Takes the same deltas as the final report without stopping the test, and returns the text
     * without the scenario line instead of printing it.
     */
    public static synchronized String liveReport() {
        if (!running) return "[WMB] StressTest: no active test";
        Metrics.Snapshot post = Metrics.snapshot();
        long nowNanos = System.nanoTime();
        long durNanos = Math.max(0L, nowNanos - startNanos);

        long aiExec = post.aiStepsExecuted - pre.aiStepsExecuted;
        long aiSkip = post.aiStepsSkipped - pre.aiStepsSkipped;
        long aiSkipDab = post.aiStepsSkippedDab - pre.aiStepsSkippedDab;
        long aiSkipEnt = post.aiStepsSkippedEntity - pre.aiStepsSkippedEntity;
        long aiSkipVis = post.aiStepsSkippedVisibility - pre.aiStepsSkippedVisibility;

        long pfCount = post.pathfindCount - pre.pathfindCount;
        long pfNanos = post.pathfindNanos - pre.pathfindNanos;
        long sharedPub = post.pathSharedPublished - pre.pathSharedPublished;
        long sharedClaim = post.pathSharedClaimed - pre.pathSharedClaimed;

        double avgPfMicros = (pfCount == 0) ? 0.0 : (pfNanos / 1000.0 / pfCount);

        StringBuilder sb = new StringBuilder();
        sb.append("[WMB] StressTest Live Report\n");
        sb.append("Runtime: ticks=").append(ticksElapsed)
          .append(" durMs=").append(String.format(Locale.ROOT, "%.2f", durNanos / 1_000_000.0))
          .append("\n");
        sb.append("Spawns: attempted=").append(spawnAttempted)
          .append(" succeeded=").append(spawnSucceeded)
          .append(" failed=").append(spawnFailed)
          .append("\n");
        sb.append("Path: ordersIssued=").append(pathOrdersIssued)
          .append(" shared{pub=").append(sharedPub).append(",claim=").append(sharedClaim).append("}")
          .append("\n");
        sb.append("AI: executed=").append(aiExec)
          .append(" skipped=").append(aiSkip)
          .append(" [dab=").append(aiSkipDab).append(",entity=").append(aiSkipEnt).append(",visibility=").append(aiSkipVis).append("]")
          .append(" avgPfMicros=").append(String.format(Locale.ROOT, "%.2f", avgPfMicros))
          .append(" pfCount=").append(pfCount)
          .append("\n");
        return sb.toString();
    }
}
