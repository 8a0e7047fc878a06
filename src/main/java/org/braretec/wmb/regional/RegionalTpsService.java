/*
 * Measures how long each square region of chunks takes to tick, per dimension, and turns that into
 * a multiplier that allowRegionTick uses to let a chunk tick only on every Nth server tick. Hooks
 * called during a tick add timings and counts to RegionStats found through getOrCreate.
 * onServerPreTick advances the shared tick counter, measures global TPS, records player regions
 * and zeroes the per-tick counters. onServerPostTick smooths those counters, reclassifies each
 * region, picks a level and multiplier, and evicts idle regions, while the export, summary and
 * metrics methods read the same static state. The pre-tick call must run before the hooks and the
 * post-tick call after them, so that the counters cover exactly one tick.
 */
package org.braretec.wmb.regional;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.braretec.wmb.config.WmbConfig;

/**
 * Regional TPS management with heuristics and adaptive scaling.
 * - Multiple priority levels for different region types
 * - Metrics including memory usage and redstone activity
 * - Emergency mode for severe lag conditions
 * - Debugging and monitoring helpers
 */
public final class RegionalTpsService {
    private static final Logger LOGGER = Logger.getLogger(RegionalTpsService.class.getName());
    /**
     * Every member is static, so the private constructor only stops instances from being made.
     */
    private RegionalTpsService() {}

    // Immutable region key with a cached hash
    public static final class RegionKey {
        public final String dim;
        public final int rx;
        public final int rz;
        /**
         * Computed once from the same three final fields that equals compares, so the cached value
         * can't drift from equality and map lookups stay consistent.
         */
        private final int hash;

        public RegionKey(String dim, int rx, int rz) {
            this.dim = dim;
            this.rx = rx;
            this.rz = rz;
            this.hash = Objects.hash(dim, rx, rz);
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            // A null or non-RegionKey argument fails the instanceof pattern and compares unequal.
            if (!(o instanceof RegionKey k)) return false;
            return rx == k.rx && rz == k.rz && Objects.equals(dim, k.dim);
        }

        @Override public int hashCode() { return hash; }

        @Override public String toString() {
            // A key for region 3,-2 prints as the dim string followed by ":3,-2";
            // forceRegionLevel's log line and getPlayerRegionSummary use this form.
            return dim + ":" + rx + "," + rz;
        }
    }

    // Per-region stats with priority-based categorization
    public static final class RegionStats {
        // Time/AI
        long tickAiNanos;
        /**
         * tickAiNanos and aiStepCount build up from recordEntityAiDuration during one tick and are
         * zeroed again in onServerPreTick.
         */
        int aiStepCount;

        // Counts
        int beCountTick;
        /**
         * These tick counts are zeroed in each pre-tick; updateRegionMetrics copies them into the
         * last* fields before that happens.
         */
        int schedTickCountTick;

        // Memory usage
        long totalMemoryUsage;

        // Advanced metrics
        int redstoneUpdates;
        int tileEntityUpdates;
        int chunkLoads;

        // Smoothed metrics
        double avgMs;
        /**
         * Exponential moving averages kept by updateRegionMetrics; a value of exactly 0.0 is
         * treated as not yet seeded.
         */
        double avgMemoryMB;
        /**
         * Snapshot of the previous tick's counters, kept after the live counters are zeroed so
         * decideMultiplier and the exports can read them.
         */
        int lastActiveTicks;
        int lastBeCount;
        int lastSchedTickCount;
        int lastRedstoneUpdates;

        // Player presence tracking
        Set<UUID> playersInRegion = new HashSet<>();
        /**
         * playersInRegion and hasPlayers are filled in pre-tick and cleared at the end of
         * updateRegionMetrics, so they only hold the current tick; lastPlayerActivity keeps the
         * GLOBAL_TICK of the last presence.
         */
        boolean hasPlayers = false;
        long lastPlayerActivity = 0L;

        // Multiplier system
        int multiplier = 1;
        /**
         * multiplier is the value allowRegionTick reads; it moves at most one step per post-tick
         * toward targetMultiplier.
         */
        int targetMultiplier = 1;
        int levelIndex = 0; // 0=normal,1=warning,2=critical,3=emergency

        // Region priority and classification; the bias scales the performance thresholds
        public enum RegionPriority {
            /**
             * With maxTickMs at 10, a SPAWN region warns above 5 ms, NORMAL above 10 ms and
             * INACTIVE only above 20 ms.
             */
            SPAWN(0.5),
            PLAYER_BASE(0.7),
            NORMAL(1.0),
            WILDERNESS(1.5),
            INACTIVE(2.0);

            public final double multiplierBias;

            RegionPriority(double multiplierBias) {
                this.multiplierBias = multiplierBias;
            }
        }
        /**
         * Recomputed on every post-tick by updateRegionPriority; NORMAL applies only until the
         * first pass.
         */
        RegionPriority priority = RegionPriority.NORMAL;

        // ring buffer for history
        final double[] msHistory = new double[300];
        /**
         * msHistory and memHistory hold the last 300 samples, one per post-tick.
         */
        final double[] memHistory = new double[300];
        /**
         * Written with the same running index modulo 60; because 300 is a multiple of 60 the slot
         * equals histIndex % 60.
         */
        final int[] playerHistory = new int[60];
        /**
         * histSize counts filled slots up to 300, while histIndex counts every sample and never
         * wraps; exportRegionDetail finds the oldest slot from histIndex - histSize.
         */
        int histSize = 0;
        int histIndex = 0;

        // Performance tracking
        int consecutiveGoodTicks = 0;
        /**
         * Each counter resets the other, and both are driven by the raw per-tick sample, not the
         * averages.
         */
        int consecutiveBadTicks = 0;
        /**
         * Sticky: it is set at level 3 or by triggerEmergencyMeasures and cleared only when
         * decideMultiplier reaches level 0 after more than 200 good ticks.
         */
        boolean emergencyMode = false;

        long lastUpdatedTick;
        /**
         * Copies of the key coordinates, so decideMultiplier can rebuild the RegionKey from the
         * stats alone.
         */
        int rx, rz;
    }

    /**
     * Dim string to region key to stats. The outer map is concurrent, and each inner map is a
     * plain HashMap created on first use by computeIfAbsent.
     */
    private static final Map<String, Map<RegionKey, RegionStats>> PER_DIM = new ConcurrentHashMap<>();
    /**
     * Rebuilt from scratch on each pre-tick; the heatmap exports count players per cell from its
     * values.
     */
    private static final Map<UUID, RegionKey> PLAYER_REGIONS = new ConcurrentHashMap<>();
    /**
     * Last tick, inclusive, of each forceRegionLevel override; decideMultiplier drops an entry
     * once that tick has passed.
     */
    private static final Map<RegionKey, Long> FORCED_LEVEL_UNTIL = new ConcurrentHashMap<>();
    /**
     * Advanced once per onServerPreTick; every staleness, cooldown and force-duration check
     * compares against it.
     */
    private static long GLOBAL_TICK = 0L;

    // Global state
    private static double globalTPS = 20.0;
    /**
     * Up to the 100 most recent intervals between pre-tick calls, in nanoseconds.
     */
    private static final Queue<Long> tickTimes = new ArrayDeque<>();
    private static long lastTickTime = 0L;
    /**
     * -1 means no emergency has been triggered yet, which exempts the first trigger from the
     * 100-tick cooldown.
     */
    private static long LAST_EMERGENCY_TICK = -1L;

    public static void onServerPreTick(MinecraftServer server) {
        GLOBAL_TICK++;

        // Calculate global TPS
        long currentTime = System.nanoTime();
        // The first call has no earlier timestamp, so it only records lastTickTime and leaves
        // globalTPS at its current value.
        if (lastTickTime != 0) {
            tickTimes.offer(currentTime - lastTickTime);
            if (tickTimes.size() > 100) tickTimes.poll();

            // At least 5 intervals are needed. An average of 62,500,000 ns gives 1e9 / 6.25e7 = 16
            // TPS, while 40 ms gives 25, which is clamped to 20; the max with 1.0 guards against
            // dividing by zero.
            if (tickTimes.size() >= 5) {
                double avgTickTime = tickTimes.stream().mapToLong(Long::longValue).average().orElse(50_000_000);
                double computed = 1_000_000_000.0 / Math.max(1.0, avgTickTime);
                globalTPS = Math.max(0.0, Math.min(20.0, computed));
            } else {
                globalTPS = 20.0;
            }
        }
        lastTickTime = currentTime;

        // Player region tracking
        updatePlayerRegions(server);

        // Reset all counters
        for (Map<RegionKey, RegionStats> map : PER_DIM.values()) {
            // Zeroing comes after updatePlayerRegions and before any hook runs, so each hook adds
            // to a fresh count for this tick, while the averages and last* snapshots carry over.
            for (RegionStats s : map.values()) {
                s.tickAiNanos = 0L; s.aiStepCount = 0; s.beCountTick = 0; s.schedTickCountTick = 0;
                s.totalMemoryUsage = 0L; s.redstoneUpdates = 0; s.tileEntityUpdates = 0; s.chunkLoads = 0;
            }
        }
    }

    public static void onServerPostTick(MinecraftServer server) {
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.hasRegionalTps() || !cfg.regionalTPS.enabled) {
            // While disabled, averages shrink 5% per tick, for example 10 ms to 9.5 to 9.025, and
            // every multiplier is forced back to 1.
            decayAverages(0.05);
            return;
        }

        // windowTicks 39 gives alpha 2/40 = 0.05; any windowTicks of 1 or less gives alpha 1.0, so
        // the average simply follows the latest sample.
        final double alpha = 2.0 / Math.max(2.0, cfg.regionalTPS.windowTicks + 1.0);

        for (class_3218 level : server.method_3738()) {
            String dim = level.method_27983().method_29177().toString();
            // Ensures a map exists for each level; regions themselves only appear through the
            // hooks, player tracking, queries and forceRegionLevel.
            Map<RegionKey, RegionStats> map = PER_DIM.computeIfAbsent(dim, d -> new HashMap<>());

            for (RegionStats s : map.values()) {
                // Order matters: metrics first refresh the averages and last* snapshot, priority
                // reads that snapshot, and decideMultiplier then uses both the new averages and
                // the new priority.
                updateRegionMetrics(s, alpha, cfg, dim);
                updateRegionPriority(s, level);
                s.targetMultiplier = decideMultiplier(cfg, dim, s);

                // Gradual multiplier adjustment
                if (s.multiplier < s.targetMultiplier) {
                    // Steps by one per tick in both directions, so moving from 1 to a target of 8
                    // takes 7 post-ticks.
                    s.multiplier = Math.min(s.targetMultiplier, s.multiplier + 1);
                } else if (s.multiplier > s.targetMultiplier) {
                    s.multiplier = Math.max(s.targetMultiplier, s.multiplier - 1);
                }
            }
        }

        // Emergency mode detection
        if (GLOBAL_TICK >= 200L && tickTimes.size() >= 20) {
            // Only considered after 200 ticks and 20 TPS samples; below 15 TPS it fires at most
            // once per 100 ticks.
            if (globalTPS < 15.0 && (LAST_EMERGENCY_TICK < 0L || GLOBAL_TICK - LAST_EMERGENCY_TICK >= 100L)) {
                LAST_EMERGENCY_TICK = GLOBAL_TICK;
                triggerEmergencyMeasures(cfg);
            }
        }

        // lastUpdatedTick is stamped whenever a hook, a player or forceRegionLevel touches the
        // region, so regions left alone for 10000 ticks are dropped.
        evictStale(10000);

        // Log performance stats every minute
        if (GLOBAL_TICK % 1200L == 0) {
            logPerformanceStats();
        }
    }

    /**
     * Clearing first makes players who left drop out of PLAYER_REGIONS, and getOrCreate stamps
     * each player's region so occupied regions are never evicted.
     */
    private static void updatePlayerRegions(MinecraftServer server) {
        PLAYER_REGIONS.clear();
        for (class_3218 level : server.method_3738()) {
            for (class_1657 player : level.method_18456()) {
                RegionKey key = regionKey(level, player.method_24515());
                PLAYER_REGIONS.put(player.method_5667(), key);
                RegionStats stats = getOrCreate(level, player.method_24515());
                stats.playersInRegion.add(player.method_5667());
                stats.hasPlayers = true;
                stats.lastPlayerActivity = GLOBAL_TICK;
            }
        }
    }

    private static void updateRegionMetrics(RegionStats s, double alpha, WmbConfig cfg, String dim) {
        // Converts this tick's raw counters: nanoseconds to milliseconds and bytes to MiB.
        double ms = s.tickAiNanos / 1_000_000.0;
        double memMB = s.totalMemoryUsage / (1024.0 * 1024.0);

        // Exponential moving average
        if (s.avgMs == 0.0) {
            s.avgMs = ms;
            s.avgMemoryMB = memMB;
        } else {
            s.avgMs = (1.0 - alpha) * s.avgMs + alpha * ms;
            s.avgMemoryMB = (1.0 - alpha) * s.avgMemoryMB + alpha * memMB;
        }

        // Update histories
        int hi = s.histIndex % s.msHistory.length;
        s.msHistory[hi] = ms;
        s.memHistory[hi] = memMB;
        s.playerHistory[hi % s.playerHistory.length] = s.playersInRegion.size();
        s.histIndex++;
        if (s.histSize < s.msHistory.length) s.histSize++;

        // Store current values
        s.lastActiveTicks = s.aiStepCount;
        s.lastBeCount = s.beCountTick;
        s.lastSchedTickCount = s.schedTickCountTick;
        s.lastRedstoneUpdates = s.redstoneUpdates;

        // Performance tracking for emergency detection
        WmbConfig.RegionalTPS rt = cfg.regionalTPS;
        // Uses the raw tick time and step count against the unbiased config thresholds,
        // independent of priority.
        boolean isPerforming = ms <= rt.thresholds.maxTickMs &&
                               s.lastActiveTicks <= rt.thresholds.maxEntities;

        if (isPerforming) {
            s.consecutiveGoodTicks++;
            s.consecutiveBadTicks = 0;
        } else {
            s.consecutiveBadTicks++;
            s.consecutiveGoodTicks = 0;
        }

        // Reset player tracking for next tick
        s.playersInRegion.clear();
        s.hasPlayers = false;
    }

    /**
     * The first matching rule wins, so the spawn area stays SPAWN even when players are present.
     */
    private static void updateRegionPriority(RegionStats s, class_3218 level) {
        // Check if this is a spawn region
        if (isSpawnRegion(level, s.rx, s.rz)) {
            s.priority = RegionStats.RegionPriority.SPAWN;
        } else if (s.hasPlayers || GLOBAL_TICK - s.lastPlayerActivity < 6000) { // 5 minutes
            s.priority = RegionStats.RegionPriority.PLAYER_BASE;
        } else if (GLOBAL_TICK - s.lastPlayerActivity > 72000) { // 1 hour
            s.priority = RegionStats.RegionPriority.INACTIVE;
        } else if (s.lastActiveTicks < 5 && s.lastBeCount < 10) {
            s.priority = RegionStats.RegionPriority.WILDERNESS;
        } else {
            s.priority = RegionStats.RegionPriority.NORMAL;
        }
    }

    private static boolean isSpawnRegion(class_3218 level, int rx, int rz) {
        class_2338 spawn = level.method_43126();
        // Shifting by 4 floors the block coordinate to a chunk coordinate, e.g. -1 to -1 and 15 to
        // 0; the region is then found as in getOrCreate.
        int spawnRx = toRegionIndex(spawn.method_10263() >> 4);
        int spawnRz = toRegionIndex(spawn.method_10260() >> 4);
        // True for the spawn region and its eight neighbours, a 3x3 block of regions.
        return Math.abs(rx - spawnRx) <= 1 && Math.abs(rz - spawnRz) <= 1;
    }

    private static int decideMultiplier(WmbConfig cfg, String dim, RegionStats s) {
        // A level forced by forceRegionLevel holds until its end tick has passed
        RegionKey forcedKey = new RegionKey(dim, s.rx, s.rz);
        Long forcedUntil = FORCED_LEVEL_UNTIL.get(forcedKey);
        if (forcedUntil != null) {
            // A force at tick 1000 for 200 ticks returns the multiplier of the stored levelIndex
            // through tick 1200. At 1201 the entry is removed and evaluation goes on, starting
            // from the forced levelIndex, so any step down must pass the hysteresis below.
            if (GLOBAL_TICK <= forcedUntil) return levelToMultiplier(cfg, indexToLevelString(s.levelIndex));
            FORCED_LEVEL_UNTIL.remove(forcedKey);
        }

        // Check static overrides
        String fullPrefix = dim + ":";
        String pathOnly = dim;
        int colon = dim.indexOf(':');
        // For dim "ns:path", fullPrefix is "ns:path:" and pathPrefix is "path:"; without a colon,
        // or with only a trailing one, both prefixes use the whole dim.
        if (colon >= 0 && colon < dim.length() - 1) pathOnly = dim.substring(colon + 1);
        String pathPrefix = pathOnly + ":";

        // A key such as "path:3,-2" yields coordPart "3,-2", so x=3 and z=-2. Keys without exactly
        // two integer parts are skipped, and the first match in map iteration order sets both
        // levelIndex and the multiplier, bypassing hysteresis.
        for (Map.Entry<String, String> e : cfg.regionalTPS.staticRegions.entrySet()) {
            String key = e.getKey();
            String coordPart = null;
            if (key.startsWith(fullPrefix)) coordPart = key.substring(fullPrefix.length());
            else if (key.startsWith(pathPrefix)) coordPart = key.substring(pathPrefix.length());
            if (coordPart == null) continue;
            String[] parts = coordPart.split(",");
            if (parts.length != 2) continue;
            try {
                int x = Integer.parseInt(parts[0].trim());
                int z = Integer.parseInt(parts[1].trim());
                if (x == s.rx && z == s.rz) {
                    String lvl = e.getValue();
                    s.levelIndex = levelStringToIndex(lvl);
                    return levelToMultiplier(cfg, lvl);
                }
            } catch (NumberFormatException ignore) {}
        }

        // Priority-based adjustment factors
        double ms = s.avgMs;
        int active = s.lastActiveTicks;
        double memMB = s.avgMemoryMB;
        WmbConfig.RegionalTPS rt = cfg.regionalTPS;

        // Apply priority multipliers to thresholds (lower threshold for high-priority regions)
        double priorityBias = s.priority.multiplierBias;
        // Each threshold is scaled by the priority bias, e.g. maxTickMs 10 with PLAYER_BASE (0.7)
        // becomes 7 ms.
        double adjustedMsThreshold = rt.thresholds.maxTickMs * priorityBias;
        double adjustedEntityThreshold = rt.thresholds.maxEntities * priorityBias;
        double adjustedBeThreshold = rt.thresholds.maxBlockEntities * priorityBias;

        // Performance level calculation
        boolean emergency = ms > adjustedMsThreshold * 3.0 || active > adjustedEntityThreshold * 2.5 ||
                           s.consecutiveBadTicks > 100 || globalTPS < 10.0 && ms > adjustedMsThreshold;

        // In the emergency and critical tests, && binds tighter than ||, so globalTPS < 10 pairs
        // only with the ms test and the SPAWN exemption applies only to the 100 MiB memory test.
        boolean critical = ms > adjustedMsThreshold * 2.0 || active > adjustedEntityThreshold * 2.0 ||
                          s.lastBeCount > adjustedBeThreshold * 2.0 || memMB > 100.0 &&
                          s.priority != RegionStats.RegionPriority.SPAWN;

        boolean warning = ms > adjustedMsThreshold || active > adjustedEntityThreshold ||
                         s.lastBeCount > adjustedBeThreshold;

        // Picks the highest level whose test passed: 3, 2, 1 or 0.
        int targetLevel = emergency ? 3 : critical ? 2 : warning ? 1 : 0;

        // Emergency mode override
        if (targetLevel == 3) {
            s.emergencyMode = true;
        } else if (targetLevel == 0 && s.consecutiveGoodTicks > 200) {
            s.emergencyMode = false;
        }

        double hys = Math.max(0.0, Math.min(0.5, rt.hysteresisPct));
        int currentLevel = s.levelIndex;

        // Apply hysteresis when stepping down
        if (targetLevel < currentLevel && currentLevel > 0) {
            // Required stable period depends on the current level
            int requiredGoodTicks = currentLevel == 3 ? 300 : currentLevel == 2 ? 200 : 100;

            // Dropping from 3 needs 300 consecutive good ticks, from 2 needs 200 and from 1 needs
            // 100; until then the level holds, while stepping up takes effect at once.
            if (s.consecutiveGoodTicks < requiredGoodTicks) {
                targetLevel = currentLevel;
            } else {
                // Descends only one level per call. A region at 3 with 300 good ticks goes to 2,
                // then on the next ticks, already past 200 and 100, to 1 and 0.
                targetLevel = Math.max(0, currentLevel - 1);
            }
        }

        s.levelIndex = targetLevel;
        String levelName = indexToLevelString(targetLevel);
        int baseMultiplier = levelToMultiplier(cfg, levelName);

        // Emergency mode multiplies the multiplier
        if (s.emergencyMode && targetLevel >= 2) {
            // A critical level mapped to 4 becomes 8, and a mapping of 20 becomes 32, the cap.
            baseMultiplier = Math.min(32, baseMultiplier * 2);
        }

        // Guarantees at least 1, which allowRegionTick treats as ticking every time.
        return Math.max(1, baseMultiplier);
    }

    /**
     * Ranks all regions in all dims by avgMs and takes the top 10; SPAWN regions among them are
     * skipped but still take a slot. Raising levelIndex to at least 2 means the next
     * decideMultiplier starts there, and hysteresis holds it until enough good ticks pass.
     */
    private static void triggerEmergencyMeasures(WmbConfig cfg) {
        LOGGER.warning("Global TPS emergency detected: " + String.format("%.2f", globalTPS));

        // Force emergency mode on worst regions
        List<RegionStats> worstRegions = PER_DIM.values().stream()
            .flatMap(map -> map.values().stream())
            .sorted((a, b) -> Double.compare(b.avgMs, a.avgMs))
            .limit(10)
            .toList();

        for (RegionStats region : worstRegions) {
            if (region.priority != RegionStats.RegionPriority.SPAWN) {
                region.emergencyMode = true;
                region.levelIndex = Math.max(region.levelIndex, 2);
            }
        }
    }

    private static void logPerformanceStats() {
        long totalRegions = PER_DIM.values().stream().mapToLong(Map::size).sum();
        // Counts level 2 and level 3 together as critical.
        long criticalRegions = PER_DIM.values().stream()
            .flatMap(map -> map.values().stream())
            .mapToLong(s -> s.levelIndex >= 2 ? 1 : 0)
            .sum();

        LOGGER.info(String.format("Regional TPS Stats - Total regions: %d, Critical: %d, Global TPS: %.2f",
                   totalRegions, criticalRegions, globalTPS));
    }

    private static int levelStringToIndex(String level) {
        // Case-insensitive; any name other than the three listed, including "normal", maps to 0.
        return switch (level.toLowerCase()) {
            case "warning" -> 1;
            case "critical" -> 2;
            case "emergency" -> 3;
            default -> 0;
        };
    }

    private static String indexToLevelString(int index) {
        // Any index outside 1 to 3 maps to "normal".
        return switch (index) {
            case 1 -> "warning";
            case 2 -> "critical";
            case 3 -> "emergency";
            default -> "normal";
        };
    }

    private static int levelToMultiplier(WmbConfig cfg, String level) {
        // Looks the level name up in the configured scaling table; a missing entry gives 1, and
        // values below 1 are raised to 1.
        Integer m = cfg.regionalTPS.scaling.levels.get(level);
        return m != null ? Math.max(1, m) : 1;
    }

    private static void decayAverages(double decay) {
        for (Map<RegionKey, RegionStats> map : PER_DIM.values()) {
            for (RegionStats s : map.values()) {
                s.avgMs *= (1.0 - decay);
                s.avgMemoryMB *= (1.0 - decay);
                // Values below 0.001 snap to exactly 0 so they reach the unseeded state, and
                // updateRegionMetrics re-seeds them from a fresh sample once enabled again.
                if (s.avgMs < 0.001) s.avgMs = 0.0;
                if (s.avgMemoryMB < 0.001) s.avgMemoryMB = 0.0;
                s.multiplier = 1;
                s.targetMultiplier = 1;
            }
        }
    }

    private static void evictStale(long maxAgeTicks) {
        // At tick 15000 with maxAgeTicks 10000, every region last stamped before tick 5000 is
        // removed.
        long cutoff = GLOBAL_TICK - maxAgeTicks;
        for (Map<RegionKey, RegionStats> map : PER_DIM.values()) {
            map.entrySet().removeIf(e -> e.getValue().lastUpdatedTick < cutoff);
        }
    }

    // Tick hooks with detailed tracking
    public static void recordEntityAiDuration(class_3218 level, class_2338 pos, long nanos) {
        // Non-positive durations return before the config lookup, and while disabled the hook
        // returns before getOrCreate, so no regions are created.
        if (nanos <= 0) return;
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.hasRegionalTps() || !cfg.regionalTPS.enabled) return;
        RegionStats s = getOrCreate(level, pos);
        s.tickAiNanos += nanos;
        s.aiStepCount++;
    }

    public static void recordBlockEntityTick(class_3218 level, class_2338 pos) {
        // Adds to beCountTick, which feeds the block-entity thresholds, and to tileEntityUpdates.
        WmbConfig cfg = WmbConfig.get(); if (!WmbConfig.hasRegionalTps() || !cfg.regionalTPS.enabled) return;
        RegionStats s = getOrCreate(level, pos);
        s.beCountTick++;
        s.tileEntityUpdates++;
    }

    /**
     * The count ends up in lastSchedTickCount, which exportRegionDetail reports; the level tests
     * don't use it.
     */
    public static void recordScheduledTick(class_3218 level, class_2338 pos) {
        WmbConfig cfg = WmbConfig.get(); if (!WmbConfig.hasRegionalTps() || !cfg.regionalTPS.enabled) return;
        RegionStats s = getOrCreate(level, pos);
        s.schedTickCountTick++;
    }

    /**
     * Snapshotted to lastRedstoneUpdates, which topRegions, regionInfo and exportRegionDetail
     * display.
     */
    public static void recordRedstoneUpdate(class_3218 level, class_2338 pos) {
        WmbConfig cfg = WmbConfig.get(); if (!WmbConfig.hasRegionalTps() || !cfg.regionalTPS.enabled) return;
        RegionStats s = getOrCreate(level, pos);
        s.redstoneUpdates++;
    }

    /**
     * Bytes are summed over the tick and turned into MiB by updateRegionMetrics, where the average
     * feeds the 100 MiB critical test.
     */
    public static void recordMemoryUsage(class_3218 level, class_2338 pos, long bytes) {
        WmbConfig cfg = WmbConfig.get(); if (!WmbConfig.hasRegionalTps() || !cfg.regionalTPS.enabled) return;
        RegionStats s = getOrCreate(level, pos);
        s.totalMemoryUsage += bytes;
    }

    public static void addBlockEntityTicks(class_3218 level, class_2338 pos, int count) {
        // Adds a batch to the same block-entity count as recordBlockEntityTick; non-positive
        // counts are ignored.
        if (count <= 0) return;
        WmbConfig cfg = WmbConfig.get(); if (!WmbConfig.hasRegionalTps() || !cfg.regionalTPS.enabled) return;
        RegionStats s = getOrCreate(level, pos);
        s.beCountTick += count;
    }

    public static int currentRegionMultiplier(class_3218 level, class_2338 pos) {
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.hasRegionalTps() || !cfg.regionalTPS.enabled) return 1;
        // Creates the region if missing and stamps it, so frequent queries keep it from eviction;
        // a new region reports multiplier 1.
        RegionStats s = getOrCreate(level, pos);
        return Math.max(1, s.multiplier);
    }

    public static List<String> topRegions(int limit) {
        List<String> out = new ArrayList<>();
        List<Map.Entry<RegionKey, RegionStats>> all = new ArrayList<>();
        for (Map.Entry<String, Map<RegionKey, RegionStats>> dimEntry : PER_DIM.entrySet()) {
            for (Map.Entry<RegionKey, RegionStats> e : dimEntry.getValue().entrySet()) all.add(e);
        }
        // Negating avgMs sorts from slowest to fastest; a limit of zero or less returns an empty
        // list.
        all.sort(Comparator.comparingDouble(e -> -e.getValue().avgMs));
        int n = Math.min(limit, all.size());
        for (int i = 0; i < n; i++) {
            Map.Entry<RegionKey, RegionStats> e = all.get(i);
            RegionStats s = e.getValue();
            out.add(String.format("%s avg=%.2fms mem=%.1fMB active=%d be=%d red=%d x=%d z=%d mult=%d pri=%s",
                e.getKey().dim, s.avgMs, s.avgMemoryMB, s.lastActiveTicks, s.lastBeCount, s.lastRedstoneUpdates,
                e.getKey().rx, e.getKey().rz, s.multiplier, s.priority));
        }
        return out;
    }

    public static String regionInfo(class_3218 level, class_2338 pos) {
        String dim = level.method_27983().method_29177().toString();
        int rx = toRegionIndex(pos.method_10263() >> 4);
        int rz = toRegionIndex(pos.method_10260() >> 4);
        // Read-only: unlike currentRegionMultiplier it never creates an entry and prints defaults
        // for unknown regions.
        Map<RegionKey, RegionStats> map = PER_DIM.get(dim);
        RegionStats s = null;
        if (map != null) s = map.get(new RegionKey(dim, rx, rz));
        if (s == null) return String.format("%s x=%d z=%d avg=0.00ms mem=0.0MB active=0 be=0 mult=1 pri=NORMAL", dim, rx, rz);
        return String.format("%s avg=%.2fms mem=%.1fMB active=%d be=%d red=%d x=%d z=%d mult=%d->%d pri=%s emer=%s",
            dim, s.avgMs, s.avgMemoryMB, s.lastActiveTicks, s.lastBeCount, s.lastRedstoneUpdates, rx, rz,
            s.multiplier, s.targetMultiplier, s.priority, s.emergencyMode);
    }

    private static RegionStats getOrCreate(class_3218 level, class_2338 pos) {
        String dim = level.method_27983().method_29177().toString();
        // The shift by 4 floors negatives correctly: block -1 is in chunk -1, and block 16 is in
        // chunk 1.
        int chunkX = pos.method_10263() >> 4;
        int chunkZ = pos.method_10260() >> 4;
        int rx = toRegionIndex(chunkX);
        int rz = toRegionIndex(chunkZ);
        Map<RegionKey, RegionStats> map = PER_DIM.computeIfAbsent(dim, d -> new HashMap<>());
        RegionKey key = new RegionKey(dim, rx, rz);
        RegionStats s = map.get(key);
        if (s == null) {
            s = new RegionStats();
            s.rx = rx;
            s.rz = rz;
            map.put(key, s);
        }
        // Every lookup counts as activity for evictStale, whether it came from a hook, a player or
        // a query.
        s.lastUpdatedTick = GLOBAL_TICK;
        return s;
    }

    private static int toRegionIndex(int chunkCoord) {
        int size = Math.max(1, WmbConfig.get().regionalTPS.regionSize);
        // floorDiv keeps negative chunks in the right region: with size 8, chunk -1 is region -1,
        // chunk 7 is region 0 and chunk 8 is region 1. A size below 1 is treated as 1.
        return Math.floorDiv(chunkCoord, size);
    }

    public static RegionKey regionKey(class_3218 level, class_2338 pos) {
        String dim = level.method_27983().method_29177().toString();
        int rx = toRegionIndex(pos.method_10263() >> 4);
        int rz = toRegionIndex(pos.method_10260() >> 4);
        // Same computation as getOrCreate, but it never creates stats or stamps a region.
        return new RegionKey(dim, rx, rz);
    }

    public static boolean isEdgeChunk(int chunkX, int chunkZ) {
        int size = Math.max(1, WmbConfig.get().regionalTPS.regionSize);
        int localX = Math.floorMod(chunkX, size);
        int localZ = Math.floorMod(chunkZ, size);
        // With size 8, chunks 0 and 7 and chunk -1, since floorMod gives 7, are edges; with size 1
        // every chunk is an edge.
        return localX == 0 || localZ == 0 || localX == size - 1 || localZ == size - 1;
    }

    public static boolean allowRegionTick(class_3218 level, int chunkX, int chunkZ, boolean edgeSensitive) {
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.hasRegionalTps() || !cfg.regionalTPS.enabled) return true;
        // When edgeSensitive is set, border chunks always tick, whatever the region's multiplier.
        if (edgeSensitive && isEdgeChunk(chunkX, chunkZ)) return true;

        // Samples the chunk centre; only the x and z coordinates choose the region.
        class_2338 sample = new class_2338((chunkX << 4) + 8, level.method_31607() + 1, (chunkZ << 4) + 8);
        int mul = currentRegionMultiplier(level, sample);
        if (mul <= 1) return true;
        // With multiplier 4 the chunk ticks only on ticks 4, 8, 12 and so on; every chunk in the
        // region shares this phase.
        return (GLOBAL_TICK % mul) == 0L;
    }

    // Heatmap with priority information
    public static final class Heatmap {
        /**
         * Each grid is indexed [dz][dx] from originRx/originRz; tick and globalTPS are taken at
         * export time.
         */
        public final String dim;
        public final int originRx;
        public final int originRz;
        public final int size;
        public final double[][] avgMs;
        public final double[][] avgMem;
        public final int[][] multiplier;
        public final int[][] playerCount;
        public final RegionStats.RegionPriority[][] priority;
        public final long tick;
        public final double globalTPS;

        public Heatmap(String dim, int originRx, int originRz, int size,
                      double[][] avgMs, double[][] avgMem, int[][] multiplier, int[][] playerCount,
                      RegionStats.RegionPriority[][] priority, long tick, double globalTPS) {
            this.dim = dim;
            this.originRx = originRx;
            this.originRz = originRz;
            this.size = size;
            this.avgMs = avgMs;
            this.avgMem = avgMem;
            this.multiplier = multiplier;
            this.playerCount = playerCount;
            this.priority = priority;
            this.tick = tick;
            this.globalTPS = globalTPS;
        }
    }

    // Region detail with performance history
    public static final class RegionDetail {
        /**
         * Histories run oldest to newest; tick is the region's lastUpdatedTick, or the export tick
         * when the region is unknown.
         */
        public final String dim;
        public final int rx;
        public final int rz;
        public final double avgMs;
        public final double avgMem;
        public final int multiplier;
        public final int targetMultiplier;
        public final int lastActiveTicks;
        public final int lastBeCount;
        public final int lastSchedTickCount;
        public final int lastRedstoneUpdates;
        public final long tick;
        public final double[] msHistory;
        public final double[] memHistory;
        public final int[] playerHistory;
        public final int entityCount;
        public final int mobCount;
        public final RegionStats.RegionPriority priority;
        public final boolean emergencyMode;
        public final int consecutiveGoodTicks;
        public final int consecutiveBadTicks;

        public RegionDetail(String dim, int rx, int rz, double avgMs, double avgMem, int multiplier, int targetMultiplier,
                           int lastActiveTicks, int lastBeCount, int lastSchedTickCount, int lastRedstoneUpdates, long tick,
                           double[] msHistory, double[] memHistory, int[] playerHistory, int entityCount, int mobCount,
                           RegionStats.RegionPriority priority, boolean emergencyMode, int consecutiveGoodTicks, int consecutiveBadTicks) {
            this.dim = dim;
            this.rx = rx;
            this.rz = rz;
            this.avgMs = avgMs;
            this.avgMem = avgMem;
            this.multiplier = multiplier;
            this.targetMultiplier = targetMultiplier;
            this.lastActiveTicks = lastActiveTicks;
            this.lastBeCount = lastBeCount;
            this.lastSchedTickCount = lastSchedTickCount;
            this.lastRedstoneUpdates = lastRedstoneUpdates;
            this.tick = tick;
            this.msHistory = msHistory;
            this.memHistory = memHistory;
            this.playerHistory = playerHistory;
            this.entityCount = entityCount;
            this.mobCount = mobCount;
            this.priority = priority;
            this.emergencyMode = emergencyMode;
            this.consecutiveGoodTicks = consecutiveGoodTicks;
            this.consecutiveBadTicks = consecutiveBadTicks;
        }
    }

    public static Heatmap exportHeatmap(class_3218 level, class_2338 center, int radiusRegions) {
        String dim = level.method_27983().method_29177().toString();
        int chunkX = center.method_10263() >> 4;
        int chunkZ = center.method_10260() >> 4;
        int centerRx = toRegionIndex(chunkX);
        int centerRz = toRegionIndex(chunkZ);

        // Radius 2 gives a 5x5 grid starting at the centre region minus 2; radius 0 gives the
        // centre alone.
        int size = Math.max(1, radiusRegions * 2 + 1);
        int originRx = centerRx - radiusRegions;
        int originRz = centerRz - radiusRegions;

        double[][] avgMs = new double[size][size];
        double[][] avgMem = new double[size][size];
        int[][] mul = new int[size][size];
        int[][] players = new int[size][size];
        RegionStats.RegionPriority[][] priority = new RegionStats.RegionPriority[size][size];

        // An unknown dim gives an empty map, so each cell takes its default values.
        Map<RegionKey, RegionStats> map = PER_DIM.getOrDefault(dim, Collections.emptyMap());
        for (int dz = 0; dz < size; dz++) {
            for (int dx = 0; dx < size; dx++) {
                int rx = originRx + dx;
                int rz = originRz + dz;
                RegionStats s = map.get(new RegionKey(dim, rx, rz));
                avgMs[dz][dx] = s != null ? s.avgMs : 0.0;
                avgMem[dz][dx] = s != null ? s.avgMemoryMB : 0.0;
                mul[dz][dx] = s != null ? Math.max(1, s.multiplier) : 1;
                // Counts players in the cell by scanning all PLAYER_REGIONS values, once per cell.
                players[dz][dx] = Collections.frequency(PLAYER_REGIONS.values(), new RegionKey(dim, rx, rz));
                priority[dz][dx] = s != null ? s.priority : RegionStats.RegionPriority.NORMAL;
            }
        }

        return new Heatmap(dim, originRx, originRz, size, avgMs, avgMem, mul, players, priority, GLOBAL_TICK, globalTPS);
    }

    public static Heatmap exportHeatmapByOrigin(class_3218 level, String dim, int originRx, int originRz, int size) {
        // The caller picks the origin and size directly; size 0 gives empty grids and a negative
        // size throws NegativeArraySizeException.
        double[][] avgMs = new double[size][size];
        double[][] avgMem = new double[size][size];
        int[][] mul = new int[size][size];
        int[][] players = new int[size][size];
        RegionStats.RegionPriority[][] priority = new RegionStats.RegionPriority[size][size];

        Map<RegionKey, RegionStats> map = PER_DIM.getOrDefault(dim, Collections.emptyMap());
        for (int dz = 0; dz < size; dz++) {
            for (int dx = 0; dx < size; dx++) {
                int rx = originRx + dx;
                int rz = originRz + dz;
                RegionStats s = map.get(new RegionKey(dim, rx, rz));
                avgMs[dz][dx] = s != null ? s.avgMs : 0.0;
                avgMem[dz][dx] = s != null ? s.avgMemoryMB : 0.0;
                mul[dz][dx] = s != null ? Math.max(1, s.multiplier) : 1;
                players[dz][dx] = Collections.frequency(PLAYER_REGIONS.values(), new RegionKey(dim, rx, rz));
                priority[dz][dx] = s != null ? s.priority : RegionStats.RegionPriority.NORMAL;
            }
        }

        return new Heatmap(dim, originRx, originRz, size, avgMs, avgMem, mul, players, priority, GLOBAL_TICK, globalTPS);
    }

    public static RegionDetail exportRegionDetail(class_3218 level, String dim, int rx, int rz) {
        Map<RegionKey, RegionStats> map = PER_DIM.getOrDefault(dim, Collections.emptyMap());
        RegionStats s = map.get(new RegionKey(dim, rx, rz));

        double avgMs = 0.0, avgMem = 0.0;
        int mul = 1, targetMul = 1;
        int active = 0, be = 0, sched = 0, redstone = 0;
        long tick = GLOBAL_TICK;
        // Defaults for an unknown region: empty histories, multiplier 1 and the current tick.
        double[] msHist = new double[0], memHist = new double[0];
        int[] playerHist = new int[0];
        RegionStats.RegionPriority priority = RegionStats.RegionPriority.NORMAL;
        boolean emergency = false;
        int goodTicks = 0, badTicks = 0;

        if (s != null) {
            avgMs = s.avgMs;
            avgMem = s.avgMemoryMB;
            mul = Math.max(1, s.multiplier);
            targetMul = Math.max(1, s.targetMultiplier);
            active = s.lastActiveTicks;
            be = s.lastBeCount;
            sched = s.lastSchedTickCount;
            redstone = s.lastRedstoneUpdates;
            tick = s.lastUpdatedTick;
            priority = s.priority;
            emergency = s.emergencyMode;
            goodTicks = s.consecutiveGoodTicks;
            badTicks = s.consecutiveBadTicks;

            msHist = new double[s.histSize];
            memHist = new double[s.histSize];
            playerHist = new int[Math.min(s.histSize, s.playerHistory.length)];
            // With histIndex 350 and histSize 300, start is 50, so the copy begins at slot 50, the
            // oldest, and wraps to end at slot 49, the newest.
            int start = (s.histIndex - s.histSize);
            for (int i = 0; i < s.histSize; i++) {
                int idx = Math.floorMod(start + i, s.msHistory.length);
                msHist[i] = s.msHistory[idx];
                memHist[i] = s.memHistory[idx];
                // Player history has at most 60 entries, taken from the same start offset modulo
                // 60.
                if (i < playerHist.length) {
                    playerHist[i] = s.playerHistory[Math.floorMod(start + i, s.playerHistory.length)];
                }
            }
        }

        // Count entities in region
        int sizeChunks = Math.max(1, WmbConfig.get().regionalTPS.regionSize);
        // Inverse of toRegionIndex: region -1 with size 8 covers chunks -8 to -1, so blocks -128
        // to 0 on that axis.
        int minChunkX = rx * sizeChunks;
        int minChunkZ = rz * sizeChunks;
        int minX = minChunkX << 4;
        int minZ = minChunkZ << 4;
        int maxX = ((minChunkX + sizeChunks) << 4);
        int maxZ = ((minChunkZ + sizeChunks) << 4);
        int minY = level.method_31607();
        int maxY = level.method_31600();
        class_238 box = new class_238(minX, minY, minZ, maxX, maxY, maxZ);

        int total = 0, mobs = 0;
        try {
            // Counts each entity in the box, and also counts it in mobs when it is an instance of
            // class_1308.
            for (class_1297 e : level.method_18467(class_1297.class, box)) {
                total++;
                if (e instanceof class_1308) mobs++;
            }
        } catch (Exception e) {
            // Fallback if entity counting fails
            LOGGER.warning("Failed to count entities in region " + rx + "," + rz + ": " + e.getMessage());
        }

        return new RegionDetail(dim, rx, rz, avgMs, avgMem, mul, targetMul, active, be, sched, redstone, tick,
                              msHist, memHist, playerHist, total, mobs, priority, emergency, goodTicks, badTicks);
    }

    /**
     * Get a summary of player's current region performance
     */
    public static String getPlayerRegionSummary(class_1657 player) {
        // Creates and stamps the player's region if needed; emergencyMode outranks levelIndex when
        // picking the status.
        class_3218 level = (class_3218) player.method_37908();
        class_2338 pos = player.method_24515();
        RegionKey key = regionKey(level, pos);
        RegionStats stats = getOrCreate(level, pos);

        String status = "NORMAL";
        if (stats.emergencyMode) status = "EMERGENCY";
        else if (stats.levelIndex >= 2) status = "CRITICAL";
        else if (stats.levelIndex >= 1) status = "WARNING";

        return String.format("Region %s - Status: %s, Multiplier: %d->%d, Avg: %.2fms, Priority: %s",
                           key, status, stats.multiplier, stats.targetMultiplier, stats.avgMs, stats.priority);
    }

    /**
     * Force a region to a specific performance level
     */
    public static boolean forceRegionLevel(class_3218 level, int rx, int rz, String levelName, int duration) {
        String dim = level.method_27983().method_29177().toString();
        RegionKey key = new RegionKey(dim, rx, rz);

        Map<RegionKey, RegionStats> map = PER_DIM.computeIfAbsent(dim, d -> new HashMap<>());
        RegionStats stats = map.computeIfAbsent(key, k -> {
            RegionStats s = new RegionStats();
            s.rx = rx;
            s.rz = rz;
            return s;
        });

        // An unknown level name becomes 0; the effective multiplier then walks toward the new
        // level one step per post-tick.
        stats.levelIndex = levelStringToIndex(levelName);
        stats.lastUpdatedTick = GLOBAL_TICK;
        // Record the tick at which the override ends
        FORCED_LEVEL_UNTIL.put(key, GLOBAL_TICK + duration);

        LOGGER.info(String.format("Forced region %s to level %s for %d ticks", key, levelName, duration));
        // Always returns true; the region is created if absent.
        return true;
    }

    /**
     * Get regions that need immediate attention
     */
    public static List<RegionKey> getProblematicRegions() {
        // Keeps regions at level 2 or above or in emergency mode, ordered from highest avgMs,
        // looking stats up again by key.
        return PER_DIM.values().stream()
            .flatMap(map -> map.entrySet().stream())
            .filter(e -> e.getValue().levelIndex >= 2 || e.getValue().emergencyMode)
            .map(Map.Entry::getKey)
            .sorted((a, b) -> {
                RegionStats sa = PER_DIM.get(a.dim).get(a);
                RegionStats sb = PER_DIM.get(b.dim).get(b);
                return Double.compare(sb.avgMs, sa.avgMs);
            })
            .toList();
    }

    /**
     * Collect global region metrics as a name-to-value map
     */
    public static Map<String, Object> getGlobalMetrics() {
        // Counts come back boxed as Long and the averages as Double; avgRegionMs is 0.0 when there
        // are no regions.
        Map<String, Object> metrics = new HashMap<>();

        long totalRegions = PER_DIM.values().stream().mapToLong(Map::size).sum();
        long normalRegions = 0, warningRegions = 0, criticalRegions = 0, emergencyRegions = 0;
        double totalAvgMs = 0;

        for (Map<RegionKey, RegionStats> map : PER_DIM.values()) {
            for (RegionStats s : map.values()) {
                totalAvgMs += s.avgMs;
                switch (s.levelIndex) {
                    case 0 -> normalRegions++;
                    case 1 -> warningRegions++;
                    case 2 -> criticalRegions++;
                    case 3 -> emergencyRegions++;
                }
            }
        }

        metrics.put("totalRegions", totalRegions);
        metrics.put("normalRegions", normalRegions);
        metrics.put("warningRegions", warningRegions);
        metrics.put("criticalRegions", criticalRegions);
        metrics.put("emergencyRegions", emergencyRegions);
        metrics.put("avgRegionMs", totalRegions > 0 ? totalAvgMs / totalRegions : 0.0);
        metrics.put("globalTPS", globalTPS);
        metrics.put("currentTick", GLOBAL_TICK);

        return metrics;
    }
}
