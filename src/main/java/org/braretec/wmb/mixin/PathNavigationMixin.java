package org.braretec.wmb.mixin;

import net.minecraft.class_11;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1408;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.braretec.wmb.api.event.WMBPathfindRequestEvent;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.metrics.Metrics;
import org.braretec.wmb.path.PathGroupManager;
import org.braretec.wmb.path.SharedPathRegistry;

@Mixin(class_1408.class)
public abstract class PathNavigationMixin {
    @Shadow
    protected class_1308 field_6684;

    // Per-instance throttle state (re-uses existing bucketing logic)
    @Unique
    private int wmb$lastPathTick = Integer.MIN_VALUE;

    @Unique
    private long wmb$lastTargetBucket = Long.MIN_VALUE;

    // Cache state for identical recalcs within short window
    @Unique
    private int wmb$lastCacheTick = Integer.MIN_VALUE;
    @Unique
    private class_11 wmb$cachedPath = null;
    @Unique
    private long wmb$cachedBucket = Long.MIN_VALUE;
    @Unique
    private long wmb$pfStartNanos = 0L;

    // Cache WmbConfig instance per path navigation instance
    @Unique
    private WmbConfig wmb$cachedConfig = null;
    @Unique
    private int wmb$configCacheTick = Integer.MIN_VALUE;
    @Unique
    private static final int CONFIG_CACHE_INTERVAL = 100; // Refresh config every 100 ticks

    // Reuse chunk positions to avoid allocations
    @Unique
    private class_1923 wmb$tempOriginChunk = null;
    @Unique
    private class_1923 wmb$tempTargetChunk = null;

    /**
     * Targets are bucketed by chunk, so any two block targets in the same chunk count as the same
     * target for throttling and sharing.
     */
    @Inject(method = "createPath(Lnet/minecraft/core/BlockPos;I)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("HEAD"), cancellable = true)
    private void wmb$throttleCreatePathToPos(class_2338 target, int offset, CallbackInfoReturnable<class_11> cir) {
        WmbConfig cfg = getCachedConfig();
        if (!cfg.pathfinding.enabled)
            return;

        class_1923 origin = getOrCreateOriginChunk();
        class_1923 targetChunk = getOrCreateTargetChunk(target);
        long bucket = PathGroupManager.bucketForTargetPos(targetChunk);

        // Handle the shared logic
        if (handlePathfindingLogic(origin, bucket, target, null, cfg, cir))
            return;
    }

    /**
     * This bucket comes from the target entity, not its chunk, so chasing a moving entity keeps
     * one bucket.
     */
    @Inject(method = "createPath(Lnet/minecraft/world/entity/Entity;I)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("HEAD"), cancellable = true)
    private void wmb$throttleCreatePathToEntity(class_1297 target, int offset, CallbackInfoReturnable<class_11> cir) {
        WmbConfig cfg = getCachedConfig();
        if (!cfg.pathfinding.enabled)
            return;

        class_1923 origin = getOrCreateOriginChunk();
        long bucket = PathGroupManager.bucketForTargetEntity(target.method_5628());

        // Handle the shared logic
        if (handlePathfindingLogic(origin, bucket, null, target, cfg, cir))
            return;
    }

    /**
     * Cancelling at HEAD returns straight from the injected callback, so this runs only after a
     * real vanilla computation. Throttle and cache state therefore track actual searches, not
     * served reuses.
     */
    @Inject(method = "createPath(Lnet/minecraft/core/BlockPos;I)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("RETURN"))
    private void wmb$cacheOnReturnPos(class_2338 target, int offset, CallbackInfoReturnable<class_11> cir) {
        WmbConfig cfg = getCachedConfig();
        if (!cfg.pathfinding.enabled)
            return;

        final class_1923 targetChunk = getOrCreateTargetChunk(target);
        handleCacheUpdate(PathGroupManager.bucketForTargetPos(targetChunk), cir.getReturnValue(), cfg);
        recordMetrics(cfg);
    }

    @Inject(method = "createPath(Lnet/minecraft/world/entity/Entity;I)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("RETURN"))
    private void wmb$cacheOnReturnEntity(class_1297 target, int offset, CallbackInfoReturnable<class_11> cir) {
        WmbConfig cfg = getCachedConfig();
        if (!cfg.pathfinding.enabled)
            return;

        final long bucket = PathGroupManager.bucketForTargetEntity(target.method_5628());
        handleCacheUpdate(bucket, cir.getReturnValue(), cfg);
        recordMetrics(cfg);
    }

    /**
     * Shared logic for pathfinding requests - handles events, throttling, and
     * sharing.
     */
    @Unique
    private boolean handlePathfindingLogic(class_1923 origin, long bucket, class_2338 targetPos,
            class_1297 targetEntity, WmbConfig cfg, CallbackInfoReturnable<class_11> cir) {
        // Fire event: request
        class_1937 level = field_6684.method_37908();
        // The clock is the mob's own field_6012 counter, not level time, so all tick comparisons
        // here are per mob.
        final int now = field_6684.field_6012;
        String dim = level.method_27983().method_29177().toString();
        WMBPathfindRequestEvent.Context ctx = new WMBPathfindRequestEvent.Context(
                field_6684, dim, origin, bucket, now, targetPos, targetEntity);
        WMBPathfindRequestEvent.fire(ctx);
        // A path supplied by a listener wins over cancellation; a cancelled request with no path
        // yields null.
        if (ctx.getPath() != null) {
            cir.setReturnValue(ctx.getPath());
            cir.cancel();
            return true;
        }
        if (ctx.isCancelled()) {
            cir.setReturnValue(null);
            cir.cancel();
            return true;
        }

        // Start timing window for this request
        this.wmb$pfStartNanos = cfg.metrics.enabled ? System.nanoTime() : 0L;

        // Throttle handling
        return handleThrottle(bucket, origin, dim, now, cfg, cir);
    }

    /**
     * Handle throttling and sharing logic.
     */
    @Unique
    private boolean handleThrottle(final long targetBucket, class_1923 origin, String dim, final int now,
            WmbConfig cfg, CallbackInfoReturnable<class_11> cir) {
        // Reuse applies only to a repeat of the previous bucket within minInterval ticks of the
        // last real search.
        final int minInterval = cfg.pathfinding.minRecalcInterval;

        // Fast cached-path reuse
        if (targetBucket == this.wmb$lastTargetBucket) {
            int sinceLast = now - this.wmb$lastPathTick;
            // The >= 0 check rejects overflowed differences. On the first call, now=100 minus
            // Integer.MIN_VALUE wraps to a negative number, so nothing is reused.
            if (sinceLast >= 0 && sinceLast < minInterval) {
                class_11 maybe = reusePathIfFresh(now, cfg.pathfinding.cacheTtlTicks, targetBucket);
                if (maybe != null) {
                    cir.setReturnValue(maybe);
                    cir.cancel();
                    return true;
                }
            }
        }

        // Experimental share
        if (cfg.pathfinding.experimentalShareEnabled) {
            // Sharing is tried before the grouping guard, so a path published by another mob beats
            // deferral.
            class_11 shared = SharedPathRegistry.tryClaim(dim, origin, targetBucket, now,
                    cfg.pathfinding.shareTtlTicks);
            if (shared != null) {
                cir.setReturnValue(shared);
                cir.cancel();
                return true;
            }
        }

        // Grouping guard
        if (PathGroupManager.shouldDefer(dim, origin, targetBucket, cfg.pathfinding.groupWindowTicks, now)) {
            class_11 maybe = reusePathIfFresh(now, cfg.pathfinding.cacheTtlTicks, targetBucket);
            if (maybe != null) {
                cir.setReturnValue(maybe);
                cir.cancel();
                return true;
            }
            int sinceLastPath = now - this.wmb$lastPathTick;
            if (sinceLastPath >= 0 && sinceLastPath < minInterval) {
                cir.setReturnValue(null);
                cir.cancel();
                return true;
            }
        }

        return false; // Continue with normal pathfinding
    }

    /**
     * Handle cache updates after successful pathfinding.
     */
    @Unique
    private void handleCacheUpdate(final long targetBucket, class_11 result, WmbConfig cfg) {
        final int now = field_6684.field_6012;
        // The bucket and tick are stamped even when the search found nothing, so failed searches
        // are throttled too.
        this.wmb$lastTargetBucket = targetBucket;
        this.wmb$lastPathTick = now;

        // Only non-null results are cached or published; a failed search keeps the older cached
        // path, which is served only for its own bucket.
        if (result != null) {
            this.wmb$cachedPath = result;
            this.wmb$cachedBucket = targetBucket;
            this.wmb$lastCacheTick = now;
            if (cfg.pathfinding.experimentalShareEnabled) {
                class_1937 level = field_6684.method_37908();
                String dim = level.method_27983().method_29177().toString();
                class_1923 origin = getOrCreateOriginChunk();
                SharedPathRegistry.publish(dim, origin, targetBucket, result, now);
            }
        }
    }

    @Unique
    private class_11 reusePathIfFresh(int now, int ttl, long targetBucket) {
        // A path found for another target is never served, nor is the current path toward it.
        if (this.wmb$cachedBucket != targetBucket)
            return null;
        if (this.wmb$cachedPath != null) {
            int age = now - this.wmb$lastCacheTick;
            // The bound is inclusive: with ttl 20 and a path cached at tick 100, it is served
            // through tick 120.
            if (age >= 0 && age <= ttl)
                return this.wmb$cachedPath;
        }
        // Fallback to vanilla's current best path if available
        class_11 cur = this.method_6345();
        if (cur != null) {
            this.wmb$cachedPath = cur;
            this.wmb$lastCacheTick = now;
            return cur;
        }
        return null;
    }

    @Shadow
    public abstract class_11 method_6345();

    /**
     * Triggers metric recording with the duration of the pathfinding.
     * 
     * @param cfg Mod configuration
     */
    @Unique
    private void recordMetrics(WmbConfig cfg) {
        // Zero marks "no timing in progress". If metrics were off at HEAD, no duration is recorded
        // even if they turned on since.
        if (cfg.metrics.enabled && this.wmb$pfStartNanos != 0L) {
            long dur = System.nanoTime() - this.wmb$pfStartNanos;
            // Non-positive durations are dropped rather than reported.
            if (dur > 0)
                Metrics.onPathfindDuration(dur);
            // Resetting prevents a later RETURN from measuring against a stale start.
            this.wmb$pfStartNanos = 0L;
        }
    }

    /**
     * Returns a cached instance of WmbConfig for this PathNavigation instance.
     * Avoids lookups each tick for performance.
     * 
     * @return WmbConfig instance
     */
    @Unique
    private WmbConfig getCachedConfig() {
        int now = this.field_6684.field_6012;
        // Config changes reach an existing navigation only after up to CONFIG_CACHE_INTERVAL
        // ticks. If the tick counter goes backwards, the refresh waits until it passes the stored
        // tick again.
        if (this.wmb$cachedConfig == null || (now - this.wmb$configCacheTick) >= CONFIG_CACHE_INTERVAL) {
            this.wmb$cachedConfig = WmbConfig.get();
            this.wmb$configCacheTick = now;
        }
        return this.wmb$cachedConfig;
    }

    /**
     * Demands a temporary reference of the mob origin chunk, avoiding allocations.
     * Only recreates if mob has moved to a different chunk.
     * 
     * @return The cached chunk position for the mob's current origin
     */
    @Unique
    private class_1923 getOrCreateOriginChunk() {
        class_2338 mobPos = this.field_6684.method_24515();
        if (this.wmb$tempOriginChunk == null) {
            this.wmb$tempOriginChunk = new class_1923(mobPos);
        } else {
            // Check if mob moved to different chunk
            int currentChunkX = mobPos.method_10263() >> 4;
            int currentChunkZ = mobPos.method_10260() >> 4;
            if (this.wmb$tempOriginChunk.field_9181 != currentChunkX || this.wmb$tempOriginChunk.field_9180 != currentChunkZ) {
                // A new instance is made instead of mutating the old one, so chunk positions
                // already handed out never change.
                this.wmb$tempOriginChunk = new class_1923(mobPos);
            }
        }

        return this.wmb$tempOriginChunk;
    }

    /**
     * Demands a temporary reference of the mob destination chunk, avoiding
     * allocations.
     * Only recreates if target has moved to a different chunk.
     * 
     * @param target Position of the target
     * @return The cached chunk position for the mob's destination
     */
    @Unique
    private class_1923 getOrCreateTargetChunk(class_2338 target) {
        if (this.wmb$tempTargetChunk == null) {
            this.wmb$tempTargetChunk = new class_1923(target);
        } else {
            // Check if target moved to different chunk
            int targetChunkX = target.method_10263() >> 4;
            int targetChunkZ = target.method_10260() >> 4;
            if (this.wmb$tempTargetChunk.field_9181 != targetChunkX || this.wmb$tempTargetChunk.field_9180 != targetChunkZ) {
                // Same rule as the origin chunk: replace, never mutate, so earlier holders keep
                // their value.
                this.wmb$tempTargetChunk = new class_1923(target);
            }
        }

        return this.wmb$tempTargetChunk;
    }
}
