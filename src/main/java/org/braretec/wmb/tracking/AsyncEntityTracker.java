/*
 * Works out, off the server thread, which nearby entities each player should track, and applies
 * the changes back in the post-tick hook. onServerPreTick picks a limited number of due players
 * and copies each player's position and nearby entity positions into snapshots. It then submits a
 * horizontal distance check to either one global pool or a pool per dimension, and every outcome
 * lands as a TrackingResult in a concurrent queue. onServerPostTick drains up to 32 results per
 * tick, applies the added and removed entity ids to the live entities and updates the per-player
 * state. A player id stays in playersInProgress from scheduling until its result is drained, so
 * each player has at most one outstanding computation, and computations slower than 50 ms yield an
 * empty result.
 */
package org.braretec.wmb.tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.metrics.Metrics;
import org.braretec.wmb.tune.AutoTuner;

/**
 * Asynchronous Entity Tracker - moves entity tracking "who sees whom" calculations off the main thread.
 * 
 * This system processes player-entity visibility decisions asynchronously to reduce main thread lag
 * on servers with large numbers of players or entities. Results that take too long are replaced by
 * empty results, and per-dimension threading is supported.
 */
public final class AsyncEntityTracker {
    private static final Logger LOGGER = LogManager.getLogger("wmb:tracker");
    
    // Thread pools - either global or per-dimension
    private static volatile ThreadPoolExecutor globalPool;
    /**
     * Keyed by the dimension id string. In per-dimension mode each entry is created on first use
     * by getExecutorFor and lives until global mode is selected or shutdown runs.
     */
    private static final ConcurrentMap<String, ThreadPoolExecutor> dimensionPools = new ConcurrentHashMap<>();
    /**
     * The write lock is held while globalPool is replaced or pools are shut down. The read lock is
     * held while queue sizes and thread counts are summed, so those sums never see a pool
     * mid-swap. The computeIfAbsent in getExecutorFor does not take it.
     */
    private static final ReentrantReadWriteLock poolLock = new ReentrantReadWriteLock();
    
    // Per-player tracking state
    private static final ConcurrentMap<UUID, PlayerTrackingState> playerStates = new ConcurrentHashMap<>();
    /**
     * Holds a player id from schedulePlayerTracking until one of three things happens: the result
     * is drained in processCompletedResults, scheduling throws, or disconnect cleanup runs. This
     * is what limits each player to one outstanding computation.
     */
    private static final Set<UUID> playersInProgress = ConcurrentHashMap.newKeySet();
    
    // Results processing
    private static final ConcurrentLinkedQueue<TrackingResult> completedResults = new ConcurrentLinkedQueue<>();
    /**
     * Wall-clock millis of each player's last applied result, written in applyTrackingResult and
     * pruned after five minutes by performMaintenance.
     */
    private static final ConcurrentMap<UUID, Long> lastResultProcessTime = new ConcurrentHashMap<>();
    
    // Timing and cleanup
    private static final AtomicInteger currentTick = new AtomicInteger(0);
    /**
     * These counters feed only the status string and debug log. submitted counts only tasks handed
     * to a pool, while completed counts every drained result, including the immediate empty ones,
     * so completed can exceed submitted.
     */
    private static final AtomicLong totalTasksSubmitted = new AtomicLong(0);
    private static final AtomicLong totalTasksCompleted = new AtomicLong(0);
    private static final AtomicLong totalTasksTimedOut = new AtomicLong(0);
    private static final AtomicLong totalEntitiesProcessed = new AtomicLong(0);
    
    // Tuning constants
    private static final int MAX_ENTITIES_PER_TASK = 2048; // Storm defense: limit entities per computation
    /**
     * Upper bound on results applied per post-tick; further results wait in completedResults for
     * later ticks.
     */
    private static final int MAX_BATCH_SIZE = 32;
    /**
     * After this many ms the future is completed with null and an empty result is queued.
     * completeOnTimeout does not cancel the worker task, which may keep running.
     */
    private static final long TASK_TIMEOUT_MS = 50; // 50ms timeout per computation
    /**
     * Lower bound for the inner loop's chunk size in processPlayerTracking.
     */
    private static final int MIN_CHUNK_SIZE = 64; // Minimum entities per chunk
    
    private AsyncEntityTracker() {
        // Utility class
    }

    /**
     * Initializes the appropriate thread pool based on configuration.
     */
    private static void ensureThreadPools() {
        // The config is re-read on every call, and in global mode getExecutorFor calls this each
        // time, so a changed threadPoolSize rebuilds the pool at the next scheduling.
        WmbConfig cfg = WmbConfig.get();
        
        poolLock.writeLock().lock();
        try {
            // In per-dimension mode only a global pool left from global mode is shut down here.
            // Dimension pools are created on demand by getExecutorFor and keep the size they were
            // created with.
            if (!cfg.asyncTracker.perDimensionPools) {
                // Global thread pool mode
                if (globalPool == null || globalPool.getCorePoolSize() != cfg.asyncTracker.threadPoolSize) {
                    // The old pool gets up to five seconds to drain before its replacement is
                    // created, and the write lock keeps queue-size readers out meanwhile.
                    if (globalPool != null) {
                        shutdownPool(globalPool, "global");
                    }
                    globalPool = createThreadPool(cfg.asyncTracker.threadPoolSize, "WMB-AsyncTrack-Global");
                }
                // Clear any dimension pools since we're using global mode
                dimensionPools.values().forEach(pool -> shutdownPool(pool, "dimension"));
                // Clearing the map after the shutdowns means fresh pools are created if
                // per-dimension mode is switched on later.
                dimensionPools.clear();
            } else if (globalPool != null) {
                shutdownPool(globalPool, "global");
                globalPool = null;
            }
        } finally {
            poolLock.writeLock().unlock();
        }
    }

    /**
     * Creates a thread pool with the specified number of threads.
     */
    private static ThreadPoolExecutor createThreadPool(int threadCount, String namePrefix) {
        // Core and maximum sizes are equal, so the pool is fixed-size and the 60 second keep-alive
        // never retires core threads. The bounded queue holds threadCount * 4 tasks, e.g. 2
        // threads queue 8. Beyond that, CallerRunsPolicy runs the computation synchronously on the
        // submitting thread, inside onServerPreTick.
        return new ThreadPoolExecutor(
                threadCount,
                threadCount,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(threadCount * 4),
                new ThreadFactory() {
                    // Numbers threads per pool from 1, giving names like prefix-1 and prefix-2.
                    private final AtomicInteger threadIndex = new AtomicInteger(1);
                    
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, namePrefix + "-" + threadIndex.getAndIncrement());
                        t.setDaemon(true); // Daemon threads won't prevent JVM shutdown
                        t.setUncaughtExceptionHandler((thread, ex) -> 
                            LOGGER.error("Uncaught exception in tracker thread {}", thread.getName(), ex));
                        return t;
                    }
                },
                new ThreadPoolExecutor.CallerRunsPolicy() // Runs the task on the caller when the queue is full
        );
    }

    /**
     * Gets the appropriate executor for a player's dimension.
     */
    private static ThreadPoolExecutor getExecutorFor(String dimensionId) {
        WmbConfig cfg = WmbConfig.get();
        
        if (!cfg.asyncTracker.perDimensionPools) {
            ensureThreadPools();
            return globalPool;
        }
        
        // A pool is sized from threadPoolSizePerDim only when first created, so a later change of
        // that setting leaves existing pools as they are. Colons in the dimension id become
        // underscores in the thread name.
        return dimensionPools.computeIfAbsent(dimensionId, dimId -> {
            LOGGER.debug("Creating thread pool for dimension: {}", dimId);
            return createThreadPool(
                cfg.asyncTracker.threadPoolSizePerDim,
                "WMB-AsyncTrack-" + dimId.replace(':', '_')
            );
        });
    }

    /**
     * Shuts down a thread pool gracefully.
     */
    private static void shutdownPool(ThreadPoolExecutor pool, String name) {
        // Does nothing for a null or already shut-down pool, so callers can pass globalPool
        // unconditionally. Queued tasks get up to five seconds before shutdownNow interrupts the
        // workers.
        if (pool != null && !pool.isShutdown()) {
            LOGGER.debug("Shutting down {} thread pool", name);
            pool.shutdown();
            try {
                if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOGGER.warn("{} pool didn't terminate gracefully, forcing shutdown", name);
                    pool.shutdownNow();
                }
            } catch (InterruptedException e) {
                pool.shutdownNow();
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Called before server tick processing - initiates async tracking computations.
     */
    public static void onServerPreTick(MinecraftServer server) {
        if (!WmbConfig.get().asyncTracker.enabled) return;
        
        ensureThreadPools();
        // Advanced only while the tracker is enabled, so the interval and cache checks count
        // enabled ticks only.
        int tick = currentTick.incrementAndGet();
        
        // Update metrics
        if (WmbConfig.get().metrics.enabled) {
            Metrics.onTrackerQueueSize(getTotalQueueSize());
        }
        
        List<class_3222> players = server.method_3760().method_14571();
        if (players.isEmpty()) {
            // An empty server still drops the state of the players who left
            cleanupDisconnectedPlayers(server);
            return;
        }
        
        // Limit how many players are scheduled per tick
        int processed = 0;
        // Caps scheduled players at a quarter of the online count, at least one: 10 players allow
        // 2, and 3 players allow 1. The loop always walks the list from the front and counts only
        // players actually scheduled. Later players therefore get a turn only when earlier ones
        // are in progress or not yet due.
        int maxPerTick = Math.max(1, players.size() / 4);
        
        for (class_3222 player : players) {
            if (processed >= maxPerTick) break;
            
            if (shouldSchedulePlayer(player, tick)) {
                schedulePlayerTracking(player, tick);
                processed++;
            }
        }
        
        // Clean up disconnected players
        cleanupDisconnectedPlayers(server);
    }

    /**
     * Determines if a player should be scheduled for tracking this tick.
     */
    private static boolean shouldSchedulePlayer(class_3222 player, int currentTick) {
        UUID playerId = player.method_5667();
        
        // Don't schedule if already in progress
        if (playersInProgress.contains(playerId)) return false;
        
        PlayerTrackingState state = playerStates.get(playerId);
        if (state == null) return true; // First time seeing this player
        
        WmbConfig cfg = WmbConfig.get();
        // Clamped to at least 1 so a zero or negative setting still yields a positive base.
        int baseInterval = Math.max(1, cfg.asyncTracker.updateInterval);
        
        // Apply auto-tuner adjustment
        int tunerAdjustment = AutoTuner.getTrackerIntervalAddend();
        
        // Apply backpressure based on queue size
        ThreadPoolExecutor executor = getExecutorFor(player.method_51469().method_27983().method_29177().toString());
        // In per-dimension mode this lookup creates the player's dimension pool if missing.
        // Backpressure adds one tick per queued task per thread, capped at 10: 12 queued tasks on
        // 4 threads add 3. With updateInterval 5 and a tuner addend of 0, the effective interval
        // becomes 8.
        int queueSize = executor.getQueue().size();
        int threadCount = executor.getCorePoolSize();
        int backpressureAdjustment = Math.min(10, queueSize / Math.max(1, threadCount));
        
        // The outer max keeps the interval at least 1 even when the tuner addend is negative.
        int effectiveInterval = Math.max(1, baseInterval + tunerAdjustment + backpressureAdjustment);
        
        // Check if enough ticks have passed
        if (currentTick - state.lastScheduledTick < effectiveInterval) return false;
        
        // Skip while the last completed result is still fresh
        if (currentTick - state.lastCompletedTick < Math.max(1, cfg.asyncTracker.cacheDuration)) {
            return false;
        }
        
        // Reaching here means two waits have both passed: the interval since the last scheduling,
        // and the cache window since the scheduling tick of the last applied result. For example,
        // cacheDuration 20 and a result scheduled at tick 100 block rescheduling until tick 120.
        // Timed-out results also set that tick, so they too start a cache window.
        return true;
    }

    /**
     * Schedules tracking computation for a single player.
     */
    private static void schedulePlayerTracking(class_3222 player, int tick) {
        UUID playerId = player.method_5667();
        // The add doubles as the check, so a second call for the same player while one is
        // outstanding returns without scheduling.
        if (!playersInProgress.add(playerId)) return; // Already in progress
        
        try {
            // Player and entity data are copied here on the main thread so the worker reads only
            // snapshots, never live game objects.
            PlayerSnapshot snapshot = PlayerSnapshot.capture(player);
            PlayerTrackingState state = playerStates.computeIfAbsent(playerId, k -> new PlayerTrackingState());
            // Set before submission, so the interval counts from the scheduling tick even if the
            // computation later fails.
            state.lastScheduledTick = tick;
            
            // Get snapshot of nearby entities (while still on main thread)
            List<EntitySnapshot> entitySnapshots = collectEntitySnapshots(player);
            // With no entities in range no task is submitted. A result removing everything
            // currently tracked is queued at once, and the player stays in progress until it is
            // drained.
            if (entitySnapshots.isEmpty()) {
                // No entities nearby, stop tracking everything currently tracked
                TrackingResult emptyResult = new TrackingResult(playerId, snapshot.dimensionId, 
                    Collections.emptySet(), new HashSet<>(state.currentlyTracked), tick, 0);
                completedResults.offer(emptyResult);
                return;
            }
            
            ThreadPoolExecutor executor = getExecutorFor(snapshot.dimensionId);
            
            // Schedule the computation with timeout
            CompletableFuture<TrackingResult> future = CompletableFuture.supplyAsync(() -> 
                processPlayerTracking(snapshot, entitySnapshots, state, tick), executor)
                .completeOnTimeout(null, TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                
            // Runs on whichever thread completes the future, either the worker or the timeout
            // timer. Every branch queues a result, and that result is what eventually clears the
            // in-progress mark. The empty results change no tracking but still set
            // lastCompletedTick when applied.
            future.whenComplete((result, throwable) -> {
                if (throwable != null) {
                    if (throwable instanceof TimeoutException) {
                        totalTasksTimedOut.incrementAndGet();
                        LOGGER.debug("Tracking task timed out for player {}", snapshot.playerName);
                    } else {
                        LOGGER.warn("Tracking task failed for player {}", snapshot.playerName, throwable);
                    }
                    completedResults.offer(new TrackingResult(playerId, snapshot.dimensionId, 
                        Collections.emptySet(), Collections.emptySet(), tick, 0));
                } else if (result != null) {
                    completedResults.offer(result);
                } else {
                    // Timeout case
                    totalTasksTimedOut.incrementAndGet();
                    completedResults.offer(new TrackingResult(playerId, snapshot.dimensionId, 
                        Collections.emptySet(), Collections.emptySet(), tick, 0));
                }
            });
            
            // Counted only after submission; the empty-entity path has already returned.
            totalTasksSubmitted.incrementAndGet();
            
        } catch (Exception e) {
            // No result will be queued on this path, so the in-progress mark is removed here or
            // the player could never be scheduled again.
            LOGGER.error("Failed to schedule tracking for player {}", player.method_5820(), e);
            playersInProgress.remove(playerId);
        }
    }

    /**
     * Collects lightweight snapshots of entities near a player (called on main thread).
     */
    private static List<EntitySnapshot> collectEntitySnapshots(class_3222 player) {
        class_3218 level = player.method_51469();
        MinecraftServer server = level.method_8503();
        int viewDistanceChunks = server.method_3760().method_14568();
        // The radius covers the view distance in blocks plus 32, never below 64: a view distance
        // of 10 chunks gives 192. The box also extends 256 blocks above and below the player.
        int searchRadius = Math.max(64, viewDistanceChunks * 16 + 32);
        
        double px = player.method_23317();
        double py = player.method_23318();
        double pz = player.method_23321();
        
        class_238 searchBox = new class_238(px - searchRadius, py - 256, pz - searchRadius,
                                 px + searchRadius, py + 256, pz + searchRadius);
        
        // Excludes other entities of the player's own class and those for which method_31481 is
        // true.
        List<class_1297> nearbyEntities = level.method_8390(class_1297.class, searchBox,
            entity -> !(entity instanceof class_3222) && !entity.method_31481());
        
        // Limit entities to prevent storm overload
        int entityCount = Math.min(nearbyEntities.size(), MAX_ENTITIES_PER_TASK);
        // Only the first 2048 entities in list order are kept. A tracked entity beyond the cap is
        // absent from the snapshot and so ends up in toRemove.
        List<EntitySnapshot> snapshots = new ArrayList<>(entityCount);
        
        for (int i = 0; i < entityCount; i++) {
            class_1297 entity = nearbyEntities.get(i);
            UUID entityId = entity.method_5667();
            
            // Skip entities we can't reliably identify
            if (entityId == null || entityId.equals(player.method_5667())) continue;
            
            // Entries skipped for a null or self id leave the list shorter than entityCount.
            snapshots.add(new EntitySnapshot(
                entityId,
                entity.method_23317(),
                entity.method_23318(),
                entity.method_23321(),
                entity.method_5864().method_5882()
            ));
        }
        
        return snapshots;
    }

    /**
     * Processes player tracking computation on worker thread.
     */
    private static TrackingResult processPlayerTracking(PlayerSnapshot playerSnapshot, 
                                                       List<EntitySnapshot> entitySnapshots, 
                                                       PlayerTrackingState state, 
                                                       int tick) {
        // Runs on a pool thread and reads only the snapshots, the config and the concurrent
        // currentlyTracked set.
        long startTime = System.nanoTime();
        
        try {
            WmbConfig cfg = WmbConfig.get();
            // Squared once so the loop compares squared distances without a square root: a
            // distance of 128 gives 16384.
            double maxTrackingDistanceSq = Math.pow(cfg.asyncTracker.maxTrackingDistance, 2);
            
            Set<UUID> newTrackedEntities = new HashSet<>();
            
            // Process entities in chunks
            int chunkSize = Math.max(MIN_CHUNK_SIZE, entitySnapshots.size() / 4);
            
            // The chunk size is a quarter of the list, at least 64: 1000 entities give four chunks
            // of 250. The nested loops visit every index exactly once and in order, so chunking
            // does not change the result.
            for (int start = 0; start < entitySnapshots.size(); start += chunkSize) {
                int end = Math.min(start + chunkSize, entitySnapshots.size());
                
                for (int i = start; i < end; i++) {
                    EntitySnapshot entity = entitySnapshots.get(i);
                    
                    // Only x and z are compared, so height is ignored. With a limit of 128, dx 100
                    // and dz 80 give 16400, just above 16384, so that entity is not tracked.
                    double dx = entity.x - playerSnapshot.x;
                    double dz = entity.z - playerSnapshot.z;
                    double distanceSq = dx * dx + dz * dz;
                    
                    if (distanceSq <= maxTrackingDistanceSq) {
                        newTrackedEntities.add(entity.id);
                    }
                }
            }
            
            // Calculate differences
            Set<UUID> currentTracked = new HashSet<>(state.currentlyTracked);
            // The tracked set is copied into a plain HashSet before diffing. toAdd is new minus
            // current and toRemove is current minus new, so the two sets never overlap.
            Set<UUID> toAdd = new HashSet<>(newTrackedEntities);
            toAdd.removeAll(currentTracked);
            
            Set<UUID> toRemove = new HashSet<>(currentTracked);
            toRemove.removeAll(newTrackedEntities);
            
            totalEntitiesProcessed.addAndGet(entitySnapshots.size());
            
            return new TrackingResult(playerSnapshot.playerId, playerSnapshot.dimensionId,
                                    toAdd, toRemove, tick, entitySnapshots.size());
            
        } finally {
            // Record metrics
            if (WmbConfig.get().metrics.enabled) {
                // Recorded in the finally block, so a duration in nanoseconds is reported even
                // when the computation throws.
                long duration = System.nanoTime() - startTime;
                Metrics.onTrackerTaskDuration(duration);
            }
        }
    }

    /**
     * Called after server tick processing - applies completed tracking results.
     */
    public static void onServerPostTick(MinecraftServer server) {
        if (!WmbConfig.get().asyncTracker.enabled) return;
        
        processCompletedResults(server);
        
        // Periodic cleanup
        if (currentTick.get() % 200 == 0) { // Every 200 ticks
            // Keyed to currentTick, which only onServerPreTick advances.
            performMaintenance(server);
        }
    }

    /**
     * Applies completed tracking results on the main thread.
     */
    private static void processCompletedResults(MinecraftServer server) {
        int processed = 0;
        TrackingResult result;
        
        // processed counts only successful applies, so failed results do not use up the batch of
        // 32.
        while (processed < MAX_BATCH_SIZE && (result = completedResults.poll()) != null) {
            try {
                applyTrackingResult(server, result);
                processed++;
            } catch (Exception e) {
                LOGGER.error("Failed to apply tracking result for player {}", result.playerId, e);
            } finally {
                // Done in finally so a failing apply still frees the player for rescheduling;
                // completed counts failures too.
                playersInProgress.remove(result.playerId);
                totalTasksCompleted.incrementAndGet();
            }
        }
    }

    /**
     * Applies a single tracking result by updating entity visibility.
     */
    private static void applyTrackingResult(MinecraftServer server, TrackingResult result) {
        class_3222 player = server.method_3760().method_14602(result.playerId);
        // A result for a player no longer online drops that player's state, so a later sighting
        // starts fresh with an empty tracked set.
        if (player == null) {
            // Player disconnected
            playerStates.remove(result.playerId);
            lastResultProcessTime.remove(result.playerId);
            return;
        }
        
        // Verify player is still in the same dimension
        String currentDimension = player.method_51469().method_27983().method_29177().toString();
        // A result computed in another dimension is discarded without touching state, since its
        // entity ids came from the old level. The caller still clears the in-progress mark, so the
        // player is rescheduled from the new dimension.
        if (!currentDimension.equals(result.playerDimensionId)) {
            // Player changed dimensions, skip this result
            LOGGER.debug("Player {} changed dimensions, skipping result", player.method_5820());
            return;
        }
        
        PlayerTrackingState state = playerStates.get(result.playerId);
        // State can be missing if disconnect cleanup removed it between scheduling and now.
        if (state == null) return;
        
        class_3218 level = player.method_51469();
        
        // Apply visibility changes
        applyEntityVisibilityChanges(player, level, result.toAdd, result.toRemove);
        
        // Update state
        state.currentlyTracked.addAll(result.toAdd);
        // toAdd and toRemove are disjoint, so adding before removing gives the same set either
        // way.
        state.currentlyTracked.removeAll(result.toRemove);
        // Stores the scheduling tick, not the current one; the cache check in shouldSchedulePlayer
        // measures from this value.
        state.lastCompletedTick = result.tick;
        state.totalEntitiesProcessed += result.entitiesProcessed;
        
        lastResultProcessTime.put(result.playerId, System.currentTimeMillis());
    }

    /**
     * Applies entity visibility changes to a player.
     */
    private static void applyEntityVisibilityChanges(class_3222 player, class_3218 level, 
                                                    Set<UUID> toAdd, Set<UUID> toRemove) {
        // Start tracking new entities
        for (UUID entityId : toAdd) {
            // Ids are looked up in the player's current level, and ids not found or for which
            // method_31481 is true are skipped. A failing call is logged at debug, so one entity
            // cannot abort the rest.
            class_1297 entity = level.method_14190(entityId);
            if (entity != null && !entity.method_31481()) {
                try {
                    entity.method_5837(player);
                } catch (Exception e) {
                    LOGGER.debug("Failed to start tracking entity {} for player {}", 
                        entityId, player.method_5820(), e);
                }
            }
        }
        
        // Stop tracking removed entities
        for (UUID entityId : toRemove) {
            class_1297 entity = level.method_14190(entityId);
            // Removal only needs the entity to still be found; unlike the add loop, it does not
            // check method_31481.
            if (entity != null) {
                try {
                    entity.method_5742(player);
                } catch (Exception e) {
                    LOGGER.debug("Failed to stop tracking entity {} for player {}", 
                        entityId, player.method_5820(), e);
                }
            }
        }
    }

    /**
     * Cleans up state for disconnected players.
     */
    private static void cleanupDisconnectedPlayers(MinecraftServer server) {
        // Runs only when currentTick is a multiple of 100; both callers run after the increment,
        // so that is ticks 100, 200 and so on.
        if (currentTick.get() % 100 != 0) return; // Only run every 100 ticks
        
        Set<UUID> connectedPlayers = new HashSet<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            connectedPlayers.add(player.method_5667());
        }
        
        // Remove state for disconnected players
        playerStates.entrySet().removeIf(entry -> {
            UUID playerId = entry.getKey();
            // The in-progress mark and last-result time go along with the state entry. Any result
            // still queued for the player is later dropped by applyTrackingResult's offline
            // branch.
            if (!connectedPlayers.contains(playerId)) {
                LOGGER.debug("Cleaning up state for disconnected player {}", playerId);
                playersInProgress.remove(playerId);
                lastResultProcessTime.remove(playerId);
                return true;
            }
            return false;
        });
    }

    /**
     * Performs periodic maintenance tasks.
     */
    private static void performMaintenance(MinecraftServer server) {
        // Clean up old result processing times
        long cutoff = System.currentTimeMillis() - 300000; // 5 minutes
        // Entries older than 300000 ms, five minutes, are dropped.
        lastResultProcessTime.entrySet().removeIf(entry -> entry.getValue() < cutoff);
        
        // Guarded so getTotalQueueSize and the counter reads happen only when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Tracker stats: submitted={}, completed={}, timedOut={}, entitiesProcessed={}, queueSize={}",
                totalTasksSubmitted.get(), totalTasksCompleted.get(), totalTasksTimedOut.get(),
                totalEntitiesProcessed.get(), getTotalQueueSize());
        }
    }

    /**
     * Gets the total queue size across all thread pools.
     */
    private static int getTotalQueueSize() {
        // Counts queued tasks only, not those already running on a worker; the mode is read from
        // the current config.
        poolLock.readLock().lock();
        try {
            if (!WmbConfig.get().asyncTracker.perDimensionPools) {
                return globalPool != null ? globalPool.getQueue().size() : 0;
            } else {
                return dimensionPools.values().stream()
                    .mapToInt(pool -> pool.getQueue().size())
                    .sum();
            }
        } finally {
            poolLock.readLock().unlock();
        }
    }

    /**
     * Gets status information for debugging.
     */
    public static String getStatusString() {
        WmbConfig cfg = WmbConfig.get();
        long submitted = totalTasksSubmitted.get();
        long completed = totalTasksCompleted.get();
        long timedOut = totalTasksTimedOut.get();
        int queued = getTotalQueueSize();
        int inProgress = playersInProgress.size();
        
        poolLock.readLock().lock();
        try {
            int totalThreads;
            int poolCount;
            
            if (!cfg.asyncTracker.perDimensionPools) {
                // Reports configured core sizes, not the number of threads actually started.
                totalThreads = globalPool != null ? globalPool.getCorePoolSize() : 0;
                poolCount = globalPool != null ? 1 : 0;
            } else {
                totalThreads = dimensionPools.values().stream()
                    .mapToInt(ThreadPoolExecutor::getCorePoolSize)
                    .sum();
                poolCount = dimensionPools.size();
            }
            
            return String.format("AsyncTracker: enabled=%s, perDim=%s, threads=%d, pools=%d, " +
                    "submitted=%d, completed=%d, timedOut=%d, queued=%d, inProgress=%d, players=%d, entitiesProcessed=%d",
                cfg.asyncTracker.enabled, cfg.asyncTracker.perDimensionPools, totalThreads, poolCount,
                submitted, completed, timedOut, queued, inProgress, playerStates.size(), totalEntitiesProcessed.get());
        } finally {
            poolLock.readLock().unlock();
        }
    }

    /**
     * Shuts down the tracking system.
     */
    public static void shutdown() {
        LOGGER.info("Shutting down AsyncEntityTracker");
        
        // Pools are stopped under the write lock so status readers never see a half-cleared map,
        // and each pool may block for up to five seconds.
        poolLock.writeLock().lock();
        try {
            shutdownPool(globalPool, "global");
            globalPool = null;
            
            dimensionPools.values().forEach(pool -> shutdownPool(pool, "dimension"));
            dimensionPools.clear();
        } finally {
            poolLock.writeLock().unlock();
        }
        
        // State is cleared after the pools stop. A later onServerPreTick would recreate pools
        // through ensureThreadPools and start every player fresh.
        playerStates.clear();
        playersInProgress.clear();
        completedResults.clear();
        lastResultProcessTime.clear();
    }

    // Data classes
    private record EntitySnapshot(UUID id, double x, double y, double z, String type) {}

    /**
     * currentlyTracked is a concurrent set because workers copy it inside processPlayerTracking,
     * while updates come from applyTrackingResult.
     */
    private static class PlayerTrackingState {
        final Set<UUID> currentlyTracked = ConcurrentHashMap.newKeySet();
        volatile int lastScheduledTick = 0;
        volatile int lastCompletedTick = 0;
        volatile long totalEntitiesProcessed = 0;
    }

    /**
     * Holds the player data the worker needs, captured on the main thread so the worker never
     * touches the live player.
     */
    private static final class PlayerSnapshot {
        final UUID playerId;
        final String playerName;
        final String dimensionId;
        final double x;
        final double y;
        final double z;
        final int chunkX;
        final int chunkZ;

        private PlayerSnapshot(UUID playerId, String playerName, String dimensionId, 
                             double x, double y, double z, int chunkX, int chunkZ) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.dimensionId = dimensionId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        /**
         * chunkX and chunkZ use an arithmetic shift, which floors: block x 33 gives 2, and block x
         * -1 gives -1.
         */
        static PlayerSnapshot capture(class_3222 player) {
            class_2338 blockPos = player.method_24515();
            return new PlayerSnapshot(
                player.method_5667(),
                player.method_5820(),
                player.method_51469().method_27983().method_29177().toString(),
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                blockPos.method_10263() >> 4,
                blockPos.method_10260() >> 4
            );
        }
    }

    /**
     * tick is the tick the work was scheduled on, and entitiesProcessed is 0 for empty, failed and
     * timed-out results.
     */
    private record TrackingResult(UUID playerId, String playerDimensionId, 
                                 Set<UUID> toAdd, Set<UUID> toRemove, 
                                 int tick, int entitiesProcessed) {}
}
