/*
 * Registers a "wmb" Brigadier command tree and sends each subcommand to a private static handler
 * that replies through the command source. The handlers read or change state owned by other
 * classes: the object returned by WmbConfig.get(), Metrics and Profiler snapshots,
 * RegionalTpsService, AsyncEntityTracker and StressTestManager. Handlers that need the caller's
 * world get the player with method_9207 and stop with an error unless that world is a class_3218.
 * Failures are reported with method_9213 and a result of 0. Successes use method_9226 and return
 * 1; its flag is true for the handlers that change state (reload, toggles, presets, profiling,
 * stress start and stop).
 */
package org.braretec.wmb.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2232;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.braretec.wmb.config.Presets;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.dab.DabPolicy;
import org.braretec.wmb.metrics.Metrics;
import org.braretec.wmb.network.WmbNetwork;
import org.braretec.wmb.profile.Profiler;
import org.braretec.wmb.regional.RegionalTpsService;
import org.braretec.wmb.test.StressTestManager;
import org.braretec.wmb.tracking.AsyncEntityTracker;

public final class WmbCommands {
    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private WmbCommands() {}

    /**
     * Called once with the dispatcher to add the tree. Optional arguments are modelled as an extra
     * executes on the parent node: "regions top" defaults n to 10, "heatmap" defaults radius to 8,
     * and "stresstest start <entity>" uses count 100, radius 32, duration 1200, pathEvery 20 and
     * waypoints 8. The long stresstest form needs all five numbers in that order, because only the
     * innermost node has executes. Both stresstest forms pass cleanup as true.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The requires check sits on the root literal, so method_9259(2) must pass before any
        // subcommand below it can run.
        var root = class_2170.method_9247("wmb")
                .requires(src -> src.method_9259(2))
                .then(class_2170.method_9247("reload").executes(ctx -> reload(ctx.getSource())))
                // metrics on/off
                .then(class_2170.method_9247("metrics")
                        .then(class_2170.method_9247("on").executes(ctx -> metricsToggle(ctx.getSource(), true)))
                        .then(class_2170.method_9247("off").executes(ctx -> metricsToggle(ctx.getSource(), false)))
                )
                // 区域命令
                .then(class_2170.method_9247("regions")
                        .then(class_2170.method_9247("here")
                                .executes(ctx -> regionsHere(ctx.getSource())))
                        .then(class_2170.method_9247("top")
                                .then(class_2170.method_9244("n", IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> regionsTop(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "n"))))
                                .executes(ctx -> regionsTop(ctx.getSource(), 10))))
                // 热力图推送
                .then(class_2170.method_9247("heatmap")
                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> heatmap(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"))))
                        .executes(ctx -> heatmap(ctx.getSource(), 8)))
                // tuning on/off
                .then(class_2170.method_9247("tuning")
                        .then(class_2170.method_9247("on").executes(ctx -> tuningToggle(ctx.getSource(), true)))
                        .then(class_2170.method_9247("off").executes(ctx -> tuningToggle(ctx.getSource(), false)))
                )
                // presets
                .then(class_2170.method_9247("preset")
                        .then(class_2170.method_9247("vanilla").executes(ctx -> applyPreset(ctx.getSource(), "VANILLA")))
                        .then(class_2170.method_9247("balanced").executes(ctx -> applyPreset(ctx.getSource(), "BALANCED")))
                        .then(class_2170.method_9247("aggressive").executes(ctx -> applyPreset(ctx.getSource(), "AGGRESSIVE"))))
                // stats
                .then(class_2170.method_9247("stats").executes(ctx -> stats(ctx.getSource())))
                .then(class_2170.method_9247("trackerstats").executes(ctx -> trackerStats(ctx.getSource())))
                // debug
                .then(class_2170.method_9247("debug")
                        .then(class_2170.method_9247("entity").executes(ctx -> debugEntity(ctx.getSource())))
                        .then(class_2170.method_9247("chunk").executes(ctx -> debugChunk(ctx.getSource()))))
                // profile 命令
                .then(class_2170.method_9247("profile")
                        .then(class_2170.method_9247("start").executes(ctx -> profileStart(ctx.getSource())))
                        .then(class_2170.method_9247("stop").executes(ctx -> profileStop(ctx.getSource()))))
                // 压测命令
                .then(class_2170.method_9247("stresstest")
                        .then(class_2170.method_9247("start")
                                .then(class_2170.method_9244("entity", class_2232.method_9441())
                                        .executes(ctx -> stressStart(
                                                ctx.getSource(),
                                                class_2232.method_9443(ctx, "entity"),
                                                100, 32, 1200, 20, 8, true
                                        ))
                                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 5000))
                                                .then(class_2170.method_9244("radius", IntegerArgumentType.integer(4, 256))
                                                        .then(class_2170.method_9244("duration", IntegerArgumentType.integer(100, 72000))
                                                                .then(class_2170.method_9244("pathEvery", IntegerArgumentType.integer(0, 200))
                                                                        .then(class_2170.method_9244("waypoints", IntegerArgumentType.integer(1, 64))
                                                                                .executes(ctx -> stressStart(
                                                                                        ctx.getSource(),
                                                                                        class_2232.method_9443(ctx, "entity"),
                                                                                        IntegerArgumentType.getInteger(ctx, "count"),
                                                                                        IntegerArgumentType.getInteger(ctx, "radius"),
                                                                                        IntegerArgumentType.getInteger(ctx, "duration"),
                                                                                        IntegerArgumentType.getInteger(ctx, "pathEvery"),
                                                                                        IntegerArgumentType.getInteger(ctx, "waypoints"),
                                                                                        true
                                                                                )))))))))
                        .then(class_2170.method_9247("stop").executes(ctx -> stressStop(ctx.getSource())))
                        .then(class_2170.method_9247("status").executes(ctx -> stressStatus(ctx.getSource())))
                        .then(class_2170.method_9247("report").executes(ctx -> stressReport(ctx.getSource())))
                );
        // Only the finished root builder is registered. Every branch must already be attached by
        // the chained then calls above.
        dispatcher.register(root);
    }

    // 生成并发送热力图到当前玩家
    private static int heatmap(class_2168 src, int radius) {
        // Any exception from here down, including one while fetching the player, is caught and
        // turned into an error reply with result 0.
        try {
            var player = src.method_9207();
            // The pattern variable binds the world as a class_3218 for the calls below. Any other
            // world type ends the command with an error.
            if (!(player.method_37908() instanceof class_3218 level)) {
                src.method_9213(class_2561.method_43470("[WMB] Not on server level."));
                return 0;
            }
            // Clamps again to 1..32 even though the argument type already enforces that range, so
            // other callers are bounded too. For example, 40 becomes 32 and 0 becomes 1.
            int r = Math.max(1, Math.min(32, radius));
            // The heatmap is centred on the player's method_24515 position. Its size field is
            // echoed back as size x size after sending.
            var hm = RegionalTpsService.exportHeatmap(level, player.method_24515(), r);
            WmbNetwork.sendHeatmap(player, hm);
            src.method_9226(() -> class_2561.method_43470("[WMB] Sent heatmap (" + hm.size + "x" + hm.size + ") to client."), false);
            return 1;
        } catch (Exception e) {
            src.method_9213(class_2561.method_43470("[WMB] heatmap failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Reports the region information RegionalTpsService gives for the caller's current position.
     */
    private static int regionsHere(class_2168 src) {
        try {
            var player = src.method_9207();
            if (!(player.method_37908() instanceof class_3218 level)) {
                src.method_9213(class_2561.method_43470("[WMB] Not on server level."));
                return 0;
            }
            // The string is computed before the reply, so the lambda captures a fixed value.
            String s = RegionalTpsService.regionInfo(level, player.method_24515());
            src.method_9226(() -> class_2561.method_43470("[WMB] Region: " + s), false);
            return 1;
        } catch (Exception e) {
            src.method_9213(class_2561.method_43470("[WMB] regions here failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Lists up to n region strings. The range 1..100 comes from the argument type, or n is 10 when
     * omitted.
     */
    private static int regionsTop(class_2168 src, int n) {
        try {
            var player = src.method_9207();
            if (!(player.method_37908() instanceof class_3218 level)) {
                src.method_9213(class_2561.method_43470("[WMB] Not on server level."));
                return 0;
            }
            // topRegions takes no world, so the class_3218 check above only gates who may run the
            // command. It does not filter which regions are listed.
            var list = RegionalTpsService.topRegions(n);
            if (list.isEmpty()) {
                src.method_9226(() -> class_2561.method_43470("[WMB] No active regions."), false);
            } else {
                src.method_9226(() -> class_2561.method_43470("[WMB] Top Regions (by avg AI ms):"), false);
                // Each entry goes out as a separate reply line, after one header line. An empty
                // list produces a single "No active regions." line instead.
                for (String s : list) src.method_9226(() -> class_2561.method_43470(" - " + s), false);
            }
            return 1;
        } catch (Exception e) {
            src.method_9213(class_2561.method_43470("[WMB] regions top failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Has no try/catch, so an exception from WmbConfig.reload reaches the dispatcher instead of
     * becoming a "[WMB]" error reply.
     */
    private static int reload(class_2168 src) {
        WmbConfig.reload();
        src.method_9226(() -> class_2561.method_43470("[WMB] Config reloaded."), true);
        return 1;
    }

    /**
     * Finds the class_1308 closest to the caller and prints the interval DabPolicy assigns it,
     * given its distance to the nearest player in the world.
     */
    private static int debugEntity(class_2168 src) {
        try {
            var player = src.method_9207();
            if (!(player.method_37908() instanceof class_3218 level)) {
                src.method_9213(class_2561.method_43470("[WMB] Not on server level."));
                return 0;
            }
            // The search area is the player's box passed through method_1014 with 16.0. The reply
            // text below calls this 16 blocks.
            class_238 box = player.method_5829().method_1014(16.0D);
            List<class_1308> list = level.method_18467(class_1308.class, box);
            class_1308 nearest = null;
            // Starts at positive infinity so the first mob always wins. Later mobs replace it only
            // when strictly closer, so the earliest listed mob keeps a tie.
            double nearestDist2 = Double.POSITIVE_INFINITY;
            for (class_1308 m : list) {
                // Squared distances avoid a square root per mob and still order mobs the same way.
                // For example, 9.0 beats 16.0 just as 3 beats 4.
                double d2 = m.method_5858(player);
                if (d2 < nearestDist2) { nearestDist2 = d2; nearest = m; }
            }
            // No mob in range is treated as a normal outcome: an informational reply with result
            // 1, not an error.
            if (nearest == null) {
                src.method_9226(() -> class_2561.method_43470("[WMB] No mob within 16 blocks."), false);
                return 1;
            }
            // Measures the nearest mob against every player in the world, not only the caller. If
            // method_18456 returns no players, the value stays infinite and is passed on
            // unchanged.
            double minDistSqr = Double.POSITIVE_INFINITY;
            for (var p : level.method_18456()) {
                double d2 = p.method_5858(nearest);
                if (d2 < minDistSqr) minDistSqr = d2;
            }
            // Uses the same inputs as debugChunk, so both commands report the interval
            // computeInterval would give for that mob and squared distance.
            int interval = DabPolicy.computeInterval(nearest, minDistSqr);
            var key = class_7923.field_41177.method_10221(nearest.method_5864());
            // Falls back to the entity's method_5477 text when the registry returns no key for its
            // type.
            final String typeStr = (key != null) ? key.toString() : nearest.method_5477().getString();
            // Values are copied into final locals because the reply lambda can only capture
            // effectively final variables, and minDistSqr is reassigned in the loop.
            final double ex = nearest.method_23317();
            final double ey = nearest.method_23318();
            final double ez = nearest.method_23321();
            // Converts the squared distance back to blocks for display. For example, 36.0 prints
            // as dist=6.00.
            final double dist = Math.sqrt(minDistSqr);
            src.method_9226(() -> class_2561.method_43470(
                    String.format("[WMB] Entity %s @ (%.1f, %.1f, %.1f) dist=%.2f interval=%d",
                            typeStr, ex, ey, ez, dist, interval)), false);
            return 1;
        } catch (Exception e) {
            src.method_9213(class_2561.method_43470("[WMB] debug entity failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Counts the class_1308 mobs in the caller's chunk column and averages the DabPolicy interval
     * over them.
     */
    private static int debugChunk(class_2168 src) {
        try {
            var player = src.method_9207();
            if (!(player.method_37908() instanceof class_3218 level)) {
                src.method_9213(class_2561.method_43470("[WMB] Not on server level."));
                return 0;
            }
            // The chunk position comes from the player's block position. Its method_8326 and
            // method_8328 values are the low x and z corner.
            class_1923 cp = new class_1923(player.method_24515());
            int x0 = cp.method_8326();
            int z0 = cp.method_8328();
            int x1 = x0 + 16;
            int z1 = z0 + 16;
            // The box is 16 wide on x and z from that corner, for example 48 to 64. Vertically it
            // spans the world from method_31607 to method_31600, so mobs at any height in the
            // column are counted.
            class_238 area = new class_238(x0, level.method_31607(), z0, x1, level.method_31600(), z1);
            List<class_1308> list = level.method_18467(class_1308.class, area);
            int count = list.size();
            double avgInterval = 0.0;
            // With no mobs the average stays 0.0 and prints as 0.00, which avoids dividing by
            // zero.
            if (count > 0) {
                // Sums integer intervals into a long and divides as a double. For example,
                // intervals 1, 2 and 4 give 7 / 3 = 2.33.
                long sum = 0L;
                for (class_1308 m : list) {
                    double minDistSqr = Double.POSITIVE_INFINITY;
                    // The inner loop runs once per player for every mob, so the cost grows with
                    // mobs times players in the world.
                    for (var p : level.method_18456()) {
                        double d2 = p.method_5858(m);
                        if (d2 < minDistSqr) minDistSqr = d2;
                    }
                    int iv = DabPolicy.computeInterval(m, minDistSqr);
                    sum += iv;
                }
                avgInterval = sum / (double) count;
            }
            // field_9181 and field_9180 are printed as the chunk's x and z coordinates in the
            // reply.
            final int cx = cp.field_9181;
            final int cz = cp.field_9180;
            final double avgF = avgInterval;
            src.method_9226(() -> class_2561.method_43470(
                    String.format("[WMB] Chunk %d,%d mobs=%d avgInterval=%.2f", cx, cz, count, avgF)), false);
            return 1;
        } catch (Exception e) {
            src.method_9213(class_2561.method_43470("[WMB] debug chunk failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Prints the config one section per reply line. Every line reads from the single object c
     * taken at the start, so values a later toggle changes are not mixed in.
     */
    private static int stats(class_2168 src) {
        WmbConfig c = WmbConfig.get();
        src.method_9226(() -> class_2561.method_43470("[WMB] DAB: " + (c.dab.enabled ? "enabled" : "disabled") +
                String.format(" d0=%.1f d1=%.1f d2=%.1f", c.dab.d0, c.dab.d1, c.dab.d2) +
                String.format(" hysteresis=%.1f", c.dab.hysteresisBlocks) +
                String.format(" multipliers[n=%d,m=%d,f=%d,d=%d]", c.dab.nearMultiplier, c.dab.midMultiplier, c.dab.farMultiplier, c.dab.distantMultiplier) +
                String.format(" per-dimension=%d", c.dab.perDimension.size())), false);
        src.method_9226(() -> class_2561.method_43470("[WMB] Proximity: updateIntervalTicks=" + c.proximity.updateIntervalTicks), false);
        src.method_9226(() -> class_2561.method_43470("[WMB] AsyncSpawn: " + (c.asyncSpawn.enabled ? "enabled" : "disabled") + " threads=" + c.asyncSpawn.threadPoolSize), false);
        // 显示异步追踪配置
        src.method_9226(() -> class_2561.method_43470("[WMB] AsyncTracker: " + (c.asyncTracker.enabled ? "enabled" : "disabled") +
                " threads=" + c.asyncTracker.threadPoolSize +
                " updateInterval=" + c.asyncTracker.updateInterval +
                " cacheDuration=" + c.asyncTracker.cacheDuration), false);
        src.method_9226(() -> class_2561.method_43470("[WMB] Checks: suffocationInterval=" + c.checks.suffocationInterval), false);
        src.method_9226(() -> class_2561.method_43470("[WMB] Metrics: " + (c.metrics.enabled ? "enabled" : "disabled")), false);

        // 自适应调优状态
        src.method_9226(() -> class_2561.method_43470("[WMB] Tuning: " + (c.tuning.enabled ? "enabled" : "disabled") +
                String.format(" targetTickMs=%.1f window=%d cooldown=%d minRecalc[%d..%d]", c.tuning.targetTickMs, c.tuning.windowTicks, c.tuning.cooldownTicks, c.tuning.minRecalcMin, c.tuning.minRecalcMax) +
                String.format(" pid[kp=%.3f,ki=%.3f,kd=%.3f] maxStep=%d iMax=%.1f", c.tuning.kp, c.tuning.ki, c.tuning.kd, c.tuning.maxStepPerWindow, c.tuning.integralMaxAbs)), false);

        // 寻路配置状态显示
        var pf = c.pathfinding;
        src.method_9226(() -> class_2561.method_43470(
                "[WMB] PathfindingCfg: enabled=" + pf.enabled +
                        " minRecalcInterval=" + pf.minRecalcInterval +
                        " groupWindowTicks=" + pf.groupWindowTicks +
                        " cacheTtlTicks=" + pf.cacheTtlTicks +
                        " share=" + (pf.experimentalShareEnabled ? "on" : "off")), false);

        // 指标瞬时值
        if (c.metrics.enabled) {
            // One snapshot feeds every metric line below, so the counts and averages in one run of
            // the command come from the same moment.
            var s = Metrics.snapshot();
            src.method_9226(() -> class_2561.method_43470(
                    String.format("[WMB] Metrics: aiExecuted=%d aiSkipped=%d avgInterval=%.2f",
                            s.aiStepsExecuted, s.aiStepsSkipped, s.avgInterval())), false);

            // 显示跳过步进的详细分类
            src.method_9226(() -> class_2561.method_43470(
                    String.format("[WMB] Metrics: skippedBreakdown [dab=%d, regional=%d, entity=%d, visibility=%d]",
                            s.aiStepsSkippedDab, s.aiStepsSkippedRegional, s.aiStepsSkippedEntity, s.aiStepsSkippedVisibility)), false);

            // 显示寻路统计
            src.method_9226(() -> class_2561.method_43470(
                    String.format("[WMB] Pathfinding: calls=%d avg=%.2fµs shared{pub=%d,claim=%d}",
                            s.pathfindCount, s.avgPathfindMicros(), s.pathSharedPublished, s.pathSharedClaimed)), false);

            // 显示异步生成统计
            src.method_9226(() -> class_2561.method_43470(
                    String.format("[WMB] AsyncSpawn: fillBatches=%d avgFill=%.2fms candidates=%d",
                            s.spawnFillBatches, s.avgSpawnFillMillis(), s.spawnCandidateCount)), false);

            // 显示Tick平均/TPS
            src.method_9226(() -> class_2561.method_43470(
                    String.format("[WMB] Tick: avg=%.2fms TPS=%.2f", s.avgTickMillis(), s.tps())), false);
        }

        return 1;
    }

    // tracker 统计命令
    private static int trackerStats(class_2168 src) {
        // The tracker status line is always sent. The metrics line after it depends on the same
        // metrics.enabled flag that stats uses.
        WmbConfig c = WmbConfig.get();

        // 显示tracker状态和负载信息
        src.method_9226(() -> class_2561.method_43470(
                AsyncEntityTracker.getStatusString()), false);

        // 显示详细的tracker性能指标
        if (c.metrics.enabled) {
            var s = Metrics.snapshot();
            src.method_9226(() -> class_2561.method_43470(
                    String.format("[WMB] TrackerMetrics: tasks=%d avg=%.3fms queue=%d",
                            s.trackerTaskCount, s.avgTrackerTaskMillis(), s.trackerQueueSize)), false);
        }

        return 1;
    }

    // Profile 命令
    private static int profileStart(class_2168 src) {
        // Has no guard against a profile already running. What a repeated start does is left to
        // Profiler.start.
        Profiler.start();
        src.method_9226(() -> class_2561.method_43470("[WMB] Profiling started."), true);
        return 1;
    }

    private static int profileStop(class_2168 src) {
        // The snapshot returned by stop supplies both the total and the average shown in the
        // reply.
        var snap = Profiler.stop();
        double avgMicros = snap.avgAiMicros();
        // Nanoseconds become milliseconds by dividing by one million. For example, 2_500_000 ns is
        // 2.50 ms.
        double totalMillis = snap.totalAiNanos / 1_000_000.0;
        src.method_9226(() -> class_2561.method_43470(
                String.format("[WMB] Profiling stopped. AI steps=%d total=%.2fms avg=%.2fµs",
                        snap.totalAiCount, totalMillis, avgMicros)), true);
        return 1;
    }

    // 压测命令
    private static int stressStart(class_2168 src, class_2960 entityId, int count, int radius, int duration, int pathEvery, int waypoints, boolean cleanup) {
        try {
            var player = src.method_9207();
            if (!(player.method_37908() instanceof class_3218 level)) {
                src.method_9213(class_2561.method_43470("[WMB] Not on server level."));
                return 0;
            }
            // Looks the id up in the entity type registry. A null result ends the command with an
            // error that names the id.
            var type = class_7923.field_41177.method_10223(entityId);
            if (type == null) {
                src.method_9213(class_2561.method_43470("[WMB] Unknown entity id: " + entityId));
                return 0;
            }
            // An instance is created only for the instanceof check and is not used afterwards.
            // That check is what the unchecked cast below relies on.
            var created = type.method_5883(level);
            if (!(created instanceof class_1308)) {
                src.method_9213(class_2561.method_43470("[WMB] Entity must be a Mob type."));
                return 0;
            }
            // 类型安全地转换：已校验 created 是 class_1308
            @SuppressWarnings("unchecked")
            class_1299<? extends class_1308> mobType = (class_1299<? extends class_1308>) type;

            var center = player.method_24515();
            String dimId = level.method_27983().method_29177().toString();
            // The scenario is built before the running check, so a rejected start still pays for
            // the lookups above but changes no manager state.
            var cfg = new StressTestManager.ScenarioConfig(
                    mobType, count, radius, duration, pathEvery, waypoints, cleanup, center, dimId
            );
            // Only one stress test may run at a time. A second start is refused with result 0
            // before StressTestManager.start is called.
            if (StressTestManager.isRunning()) {
                src.method_9213(class_2561.method_43470("[WMB] Stress test already running."));
                return 0;
            }
            // start can still refuse the scenario. Its false result is turned into a generic
            // failure reply.
            boolean ok = StressTestManager.start(level, cfg);
            if (!ok) {
                src.method_9213(class_2561.method_43470("[WMB] Failed to start stress test."));
                return 0;
            }
            src.method_9226(() -> class_2561.method_43470(
                    "[WMB] Stress test started: entity=" + entityId + " count=" + count + " radius=" + radius +
                            " duration=" + duration + " pathEvery=" + pathEvery + " waypoints=" + waypoints), true);
            return 1;
        } catch (Exception e) {
            src.method_9213(class_2561.method_43470("[WMB] stress start failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Needs the caller's class_3218 world because StressTestManager.stop takes it. Stopping when
     * nothing runs is reported as an error with result 0.
     */
    private static int stressStop(class_2168 src) {
        try {
            var player = src.method_9207();
            if (!(player.method_37908() instanceof class_3218 level)) {
                src.method_9213(class_2561.method_43470("[WMB] Not on server level."));
                return 0;
            }
            if (!StressTestManager.isRunning()) {
                src.method_9213(class_2561.method_43470("[WMB] No stress test running."));
                return 0;
            }
            // The stop runs only after the isRunning check, so the success reply is never sent
            // when no test was active.
            StressTestManager.stop(level);
            src.method_9226(() -> class_2561.method_43470("[WMB] Stress test stopped. Report printed to console."), true);
            return 1;
        } catch (Exception e) {
            src.method_9213(class_2561.method_43470("[WMB] stress stop failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Needs neither a player nor a world, so any source allowed by the root permission check can
     * run it.
     */
    private static int stressStatus(class_2168 src) {
        String s = StressTestManager.statusString();
        src.method_9226(() -> class_2561.method_43470(s), false);
        return 1;
    }

    /**
     * Like status, it has no world check or try/catch. An exception from liveReport reaches the
     * dispatcher.
     */
    private static int stressReport(class_2168 src) {
        // 在运行中或结束后都打印当前快照
        String s = StressTestManager.liveReport();
        src.method_9226(() -> class_2561.method_43470(s), false);
        return 1;
    }

    /**
     * The tree passes only VANILLA, BALANCED or AGGRESSIVE, so the unknown-preset branch matters
     * only for other callers.
     */
    private static int applyPreset(class_2168 src, String name) {
        WmbConfig cfg = WmbConfig.get();
        // Presets.apply receives the object returned by WmbConfig.get and reports through its
        // boolean whether the name matched.
        boolean ok = Presets.apply(cfg, name);
        if (!ok) {
            src.method_9213(class_2561.method_43470("[WMB] Unknown preset: " + name));
            return 0;
        }
        // The reply says the change is runtime only and that /wmb reload reverts it from file.
        src.method_9226(() -> class_2561.method_43470("[WMB] Preset applied: " + name + " (runtime only). Use /wmb reload to revert from file."), true);
        return 1;
    }

    private static int tuningToggle(class_2168 src, boolean on) {
        WmbConfig cfg = WmbConfig.get();
        // Writes straight into the config object from WmbConfig.get. Nothing here saves it to a
        // file.
        cfg.tuning.enabled = on;
        src.method_9226(() -> class_2561.method_43470("[WMB] Tuning " + (on ? "enabled" : "disabled")), true);
        return 1;
    }

    // metrics on/off
    private static int metricsToggle(class_2168 src, boolean on) {
        WmbConfig cfg = WmbConfig.get();
        // Flips the same flag that stats and trackerStats check before printing metric lines.
        // Nothing here saves it to a file.
        cfg.metrics.enabled = on;
        src.method_9226(() -> class_2561.method_43470("[WMB] Metrics " + (on ? "enabled" : "disabled")), true);
        return 1;
    }
}
