/*
 * Throttles each class_1308's serverAiStep on server levels by deciding at its head whether the
 * step runs or is cancelled. An immediate-tick request runs the step at once. Otherwise distance
 * culling and then visibility culling can cancel it, each letting one call through every N. After
 * that, the larger of the DabPolicy interval and the regional multiplier sets how many of the
 * following calls are skipped. Per-mob fields hold the countdown, the interval, and cached config,
 * player distance and exemption, all timed by field_6012. executeAiStep fires the pre event and
 * starts a timer; the tail injection records the duration and fires the post event.
 */
package org.braretec.wmb.mixin;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1408;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_6025;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.wmb.api.WmbApi;
import org.braretec.wmb.api.event.WMBEntityTickEvent;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.dab.DabPolicy;
import org.braretec.wmb.metrics.Metrics;
import org.braretec.wmb.profile.Profiler;
import org.braretec.wmb.proximity.ProximityService;
import org.braretec.wmb.regional.RegionalTpsService;

@Mixin(class_1308.class)
public abstract class MobMixin {
    /**
     * After a run, currentInterval - 1 calls are skipped. The value also goes back to DabPolicy so
     * its hysteresis can tell the current bucket.
     */
    @Unique private int wmb$currentInterval = 1;
    /**
     * Calls left to skip; it is set only in executeAiStep and counted down at the head.
     */
    @Unique private int wmb$counter = 0;
    /**
     * Zero means no timed step is open, so the tail records nothing.
     */
    @Unique private long wmb$profileStartNanos = 0L;
    /**
     * These skip counters are passed by value to handleCullingCounter and advanced by the caller.
     */
    @Unique private int wmb$cullCounter = 0;
    @Unique private int wmb$visCounter = 0;
    /**
     * Copied into wmb$activeRegionalDominant only when a step runs, so skip metrics name the cause
     * of the countdown in progress rather than the latest merge.
     */
    @Unique private boolean wmb$nextIntervalRegionalDominant = false;
    @Unique private boolean wmb$activeRegionalDominant = false;

    // Performance optimization: Cache frequently accessed values
    @Unique private WmbConfig wmb$cachedConfig = null;
    /**
     * The config is fetched again once 100 or more ticks have passed, so config changes reach a
     * mob with up to that delay.
     */
    @Unique private int wmb$configCacheTick = Integer.MIN_VALUE;
    @Unique private static final int CONFIG_CACHE_INTERVAL = 100; // Refresh config cache every 5 seconds
    @Unique private class_1923 wmb$tempMobChunk = null;
    @Unique private class_1923 wmb$tempPlayerChunk = null;

    // Caching exemption and distance checks to avoid expensive repeated calls
    @Unique private boolean wmb$isExempt = false;
    /**
     * The exemption result is reused for 200 ticks, even if the mob's state changes in between.
     */
    @Unique private int wmb$exemptCacheTick = Integer.MIN_VALUE;
    @Unique private static final int EXEMPT_CACHE_INTERVAL = 200; // Cache exemption for 10 seconds

    @Unique private double wmb$cachedMinDistSqr = Double.POSITIVE_INFINITY;
    @Unique private int wmb$distCacheTick = Integer.MIN_VALUE;

    /**
     * Only class_3218 levels are throttled; on other levels the step runs untouched.
     */
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void wmb$throttleServerAiStep(CallbackInfo ci) {
        class_1308 self = (class_1308)(Object)this;
        class_1937 level = self.method_37908();
        if (!(level instanceof class_3218 serverLevel)) return;

        int currentTick = self.field_6012; // entity age as tick count proxy
        WmbConfig config = getCachedConfig(currentTick);

        // Runs the step now, ahead of both culling gates and without updating the interval;
        // executeAiStep then restarts the countdown from the current interval.
        if (WmbApi.consumeImmediateTick(self)) {
            wmb$counter = 0;
            executeAiStep(self, config, currentTick);
            return;
        }

        // Calculate distance to nearest player (cached for performance)
        double minDistSqr = getCachedPlayerDistance(self, serverLevel, currentTick);

        // Culling checks
        if (config.culling.enabled && shouldCullByEntityCriteria(self, minDistSqr, config, currentTick)) {
            // Example with allowEveryNTicks 4: counters 0, 1 and 2 cancel the step. At 3 the
            // helper returns false, the counter resets and the call falls through to the later
            // gates, so one call in four gets past.
            if (handleCullingCounter(wmb$cullCounter, config.culling.allowEveryNTicks,
                    config.metrics.enabled, () -> Metrics.onAiStepSkippedEntity(), ci)) {
                wmb$cullCounter++;
                return;
            }
            wmb$cullCounter = 0;
        } else {
            // Because the counter resets here, a mob that matches the criteria again starts a
            // fresh cycle and its first call is cancelled.
            wmb$cullCounter = 0;
        }

        if (config.visibility.enabled && shouldCullByVisibility(self, serverLevel, config, currentTick)) {
            if (handleCullingCounter(wmb$visCounter, config.visibility.allowEveryNTicks,
                    config.metrics.enabled, () -> Metrics.onAiStepSkippedVisibility(), ci)) {
                wmb$visCounter++;
                return;
            }
            wmb$visCounter = 0;
        } else {
            wmb$visCounter = 0;
        }

        // Compute DAB interval and merge with regional TPS budgeting (take the worst/larger interval)
        int dabInterval = DabPolicy.computeInterval(self, minDistSqr, wmb$currentInterval);
        int regionMul = 1;
        try {
            // Exempt entities are not regionally throttled
            boolean exempt = false;
            // Each probe has its own try, so a throw in one leaves the other results standing.
            // Together they repeat part of DabPolicy's checks: exempt types, the two types it
            // treats as bosses, method_5934, method_16914 and ownership.
            try {
                class_1299<?> type = self.method_5864();
                if (WmbApi.isExempt(type)) exempt = true;
                // Bosses exempt by default too
                if (type == class_1299.field_6119 || type == class_1299.field_6116) exempt = true;
            } catch (Throwable ignored) {}
            try {
                if (self.method_5934() || self.method_16914()) exempt = true; // leashed or named
            } catch (Throwable ignored) {}
            try {
                if (self instanceof class_6025 own && own.method_35057() != null) exempt = true;
            } catch (Throwable ignored) {}

            if (!exempt) {
                // If this call throws, regionMul stays 1 and the DAB interval alone decides.
                regionMul = RegionalTpsService.currentRegionMultiplier(serverLevel, self.method_24515());
            } else {
                regionMul = 1; // ensure regional throttling does not apply to exempt entities
            }
        } catch (Throwable ignored) {}
        int targetInterval = dabInterval;
        boolean regionalDominant = false;
        // The larger interval wins: DAB 4 and region 6 give 6, marked regional. A tie keeps DAB as
        // the cause.
        if (regionMul > targetInterval) {
            targetInterval = regionMul;
            regionalDominant = true;
        }
        wmb$nextIntervalRegionalDominant = regionalDominant;
        // This runs on every call that gets this far, skipped ones included, so a falling target
        // lowers the interval one step per call.
        updateInterval(targetInterval);

        // Skip tick if counter > 0
        if (wmb$counter > 0) {
            // The countdown set at the last run always finishes; a changed interval takes effect
            // from the next run.
            wmb$counter--;
            if (config.metrics.enabled) {
                if (wmb$activeRegionalDominant) {
                    Metrics.onAiStepSkippedRegional();
                } else {
                    Metrics.onAiStepSkippedDab();
                }
            }
            ci.cancel();
            return;
        }

        // Execute full tick this time
        executeAiStep(self, config, currentTick);
    }

    /**
     * A cancelled head ends the step before this point, so timing and the post event come only
     * from steps that ran.
     */
    @Inject(method = "serverAiStep", at = @At("TAIL"))
    private void wmb$profileServerAiStepTail(CallbackInfo ci) {
        class_1308 self = (class_1308)(Object)this;
        // Resetting to zero stops a stale start time from being measured again.
        if (wmb$profileStartNanos != 0L) {
            long duration = System.nanoTime() - wmb$profileStartNanos;
            wmb$profileStartNanos = 0L;
            if (Profiler.isActive()) {
                Profiler.recordAiDuration(duration);
            }
            class_1937 lvl = self.method_37908();
            if (lvl instanceof class_3218 sl) {
                try {
                    // The duration is charged to the region at method_24515. A throw is swallowed
                    // so the post event still fires.
                    RegionalTpsService.recordEntityAiDuration(sl, self.method_24515(), duration);
                } catch (Throwable ignored) {}
            }
        }
        WMBEntityTickEvent.firePost(self);
    }

    @Unique
    private void executeAiStep(class_1308 self, WmbConfig config, int currentTick) {
        WMBEntityTickEvent.firePre(self);
        // Example: interval 3 sets the countdown to 2, so two calls skip and the third runs.
        wmb$counter = Math.max(0, wmb$currentInterval - 1);
        wmb$activeRegionalDominant = wmb$nextIntervalRegionalDominant;

        if (config.metrics.enabled) {
            Metrics.onAiStepExecuted(wmb$currentInterval);
        }

        // The timer starts last so this bookkeeping isn't counted in the recorded AI time.
        wmb$profileStartNanos = System.nanoTime();
    }

    @Unique
    private void updateInterval(int targetInterval) {
        // Example: from 8 with target 1, the interval goes 7, 6, 5 and so on over successive
        // calls, while a larger target such as 12 applies at once.
        if (targetInterval < wmb$currentInterval) {
            // Scale down by 1 step per recalculation to avoid jarring activation
            wmb$currentInterval = Math.max(targetInterval, wmb$currentInterval - 1);
        } else {
            wmb$currentInterval = targetInterval;
        }
    }

    @Unique
    private boolean handleCullingCounter(int counter, int allowEvery, boolean metricsEnabled,
                                       Runnable metricsCallback, CallbackInfo ci) {
        // A setting below 1 acts as 1, which never cancels, because counter 0 is not below 0.
        int every = Math.max(1, allowEvery);
        if (counter < every - 1) {
            if (metricsEnabled) {
                metricsCallback.run();
            }
            ci.cancel();
            return true;
        }
        return false; // Signal to reset counter
    }

    @Unique
    private WmbConfig getCachedConfig(int currentTick) {
        // Cache config for CONFIG_CACHE_INTERVAL ticks
        if (wmb$cachedConfig == null || (currentTick - wmb$configCacheTick) >= CONFIG_CACHE_INTERVAL) {
            wmb$cachedConfig = WmbConfig.get();
            wmb$configCacheTick = currentTick;
        }
        return wmb$cachedConfig;
    }

    @Unique
    private double getCachedPlayerDistance(class_1308 self, class_3218 level, int currentTick) {
        // Cache distance calculation for 2 ticks to reduce CPU load
        if (wmb$distCacheTick == Integer.MIN_VALUE || (currentTick - wmb$distCacheTick) >= 2) {
            class_243 mobPos = self.method_19538();
            wmb$cachedMinDistSqr = ProximityService.nearestPlayerDistSqr(
                level, mobPos.field_1352, mobPos.field_1351, mobPos.field_1350);
            wmb$distCacheTick = currentTick;
        }
        return wmb$cachedMinDistSqr;
    }

    @Unique
    private boolean getCachedExemption(class_1308 self, boolean exemptNamed, boolean exemptLeashed,
                                      boolean exemptOwned, boolean exemptPersistent, int currentTick) {
        // Only recalculate exemption status periodically (most entities don't change status)
        if (wmb$exemptCacheTick == Integer.MIN_VALUE || (currentTick - wmb$exemptCacheTick) >= EXEMPT_CACHE_INTERVAL) {
            wmb$isExempt = isExemptCommon(self, exemptNamed, exemptLeashed, exemptOwned, exemptPersistent);
            wmb$exemptCacheTick = currentTick;
        }
        return wmb$isExempt;
    }

    @Unique
    private class_1923 getOrCreateMobChunk(class_1308 self) {
        // Reuse ChunkPos object to reduce allocations
        int x = self.method_31477() >> 4;
        int z = self.method_31479() >> 4;
        // The returned holder is replaced when the coordinates change, so callers compare it at
        // once rather than keep it.
        if (wmb$tempMobChunk == null || wmb$tempMobChunk.field_9181 != x || wmb$tempMobChunk.field_9180 != z) {
            wmb$tempMobChunk = new class_1923(x, z);
        }
        return wmb$tempMobChunk;
    }

    @Unique
    private class_1923 getOrCreatePlayerChunk(class_1657 player) {
        // Reuse ChunkPos object to reduce allocations
        int x = player.method_31477() >> 4;
        int z = player.method_31479() >> 4;
        // Within one visibility scan this allocates only when a player's chunk differs from the
        // previous player's.
        if (wmb$tempPlayerChunk == null || wmb$tempPlayerChunk.field_9181 != x || wmb$tempPlayerChunk.field_9180 != z) {
            wmb$tempPlayerChunk = new class_1923(x, z);
        }
        return wmb$tempPlayerChunk;
    }

    @Unique
    private static boolean isOwned(class_1308 mob) {
        return mob instanceof class_6025 own && own.method_35057() != null;
    }

    @Unique
    private static boolean isLowMotion(class_1308 mob, double speedThreshold) {
        class_243 deltaMovement = mob.method_18798();
        // Comparing squared lengths avoids a square root: threshold 0.05 becomes 0.0025, and a
        // speed exactly at the threshold counts as low.
        double speedSqr = deltaMovement.method_1027();
        double thresholdSqr = speedThreshold * speedThreshold;
        return speedSqr <= thresholdSqr;
    }

    @Unique
    private static boolean noActivePath(class_1308 mob) {
        try {
            class_1408 navigation = mob.method_5942();
            // A null navigation, a true method_6357 or any error all count as no path, which lets
            // culling proceed.
            return navigation == null || navigation.method_6357();
        } catch (Throwable ignored) {
            return true; // Treat as no path if we can't check safely
        }
    }

    @Unique
    private static boolean hasTarget(class_1308 mob) {
        try {
            // An error counts as having no target, which lets culling proceed.
            return mob.method_5968() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Unique
    private static boolean isExemptCommon(class_1308 self, boolean exemptNamed, boolean exemptLeashed,
                                        boolean exemptOwned, boolean exemptPersistent) {
        // Checks run in order and the first true one wins. The persistent and type checks are
        // wrapped so that a throw means not exempt.
        if (exemptLeashed && self.method_5934()) return true;
        if (exemptNamed && self.method_16914()) return true;
        if (exemptOwned && isOwned(self)) return true;
        try {
            if (exemptPersistent && self.method_5947()) return true;
        } catch (Throwable ignored) {}
        try {
            return WmbApi.isExempt(self.method_5864()) || WmbApi.isHighPriority(self.method_5864());
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Unique
    private boolean shouldCullByEntityCriteria(class_1308 self, double minDistSqr, WmbConfig config, int currentTick) {
        // Returns true only when the mob is not exempt, is at least minDistance blocks from the
        // nearest player, and passes each required behaviour check.
        var culling = config.culling;
        if (!culling.enabled) return false;

        // Exemption checks (cached for performance)
        if (getCachedExemption(self, culling.exemptNamed, culling.exemptLeashed, culling.exemptOwned, culling.exemptPersistent, currentTick)) return false;

        // Distance check
        double distance = Math.sqrt(minDistSqr);
        // Example: with minDistance 32, a player at squared distance 900 (30 blocks) keeps the mob
        // active.
        if (distance < culling.minDistance) return false;

        // Behavior checks
        if (culling.requireNoTarget && hasTarget(self)) return false;
        if (culling.requireNoPath && !noActivePath(self)) return false;
        if (culling.requireLowMotion && !isLowMotion(self, culling.lowMotionSpeed)) return false;

        return true;
    }

    @Unique
    private boolean shouldCullByVisibility(class_1308 self, class_1937 level, WmbConfig config, int currentTick) {
        var visibility = config.visibility;
        if (!visibility.enabled) return false;

        // Exemption checks, not cached: the cache holds the result for culling's flags
        if (isExemptCommon(self, visibility.exemptNamed, visibility.exemptLeashed, visibility.exemptOwned, visibility.exemptPersistent)) return false;

        // Player visibility check (optimized with range calculation)
        class_1923 mobChunk = getOrCreateMobChunk(self);
        // A negative range clamps to 0, so only a player in the mob's own chunk counts as nearby.
        int range = Math.max(0, visibility.playerChunkRange);
        boolean hasNearbyPlayer = false;

        for (class_1657 player : level.method_18456()) {
            class_1923 playerChunk = getOrCreatePlayerChunk(player);
            // Chebyshev distance in chunks: player chunk (3, -2) against mob chunk (0, 0) gives 3,
            // so range 2 doesn't count that player.
            int chebDistance = Math.max(
                Math.abs(playerChunk.field_9181 - mobChunk.field_9181),
                Math.abs(playerChunk.field_9180 - mobChunk.field_9180)
            );
            if (chebDistance <= range) {
                hasNearbyPlayer = true;
                break; // Early exit optimization
            }
        }

        // Any player in range prevents visibility culling, whatever the mob is doing.
        if (hasNearbyPlayer) return false;

        // Behavior checks
        if (visibility.requireNoTarget && hasTarget(self)) return false;
        if (visibility.requireNoPath && !noActivePath(self)) return false;
        if (visibility.requireLowMotion && !isLowMotion(self, visibility.lowMotionSpeed)) return false;

        return true;
    }
}
