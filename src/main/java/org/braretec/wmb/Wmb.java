package org.braretec.wmb;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.braretec.wmb.command.WmbCommands;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.metrics.Metrics;
import org.braretec.wmb.network.WmbNetwork;
import org.braretec.wmb.proximity.ProximityService;
import org.braretec.wmb.regional.RegionalTpsService;
import org.braretec.wmb.test.StressTestManager;
import org.braretec.wmb.tracking.AsyncEntityTracker;
import org.braretec.wmb.tune.AutoTuner;

/**
 * Common entry point for WMB.
 * Wmb.init() loads config, sets up networking and hooks commands and tick events.
 */
public final class Wmb {
    public static final String MOD_ID = "wmb";
    private static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    /**
     * Zero means "not measured this tick". POST then skips the metrics sample and passes 0 to the
     * auto-tuner.
     */
    private static volatile long TICK_START_NANOS = 0L;

    /**
     * Grows by one every server pre-tick. Proximity updates run when it is a multiple of the
     * interval.
     */
    private static int PROX_COUNTER = 0;
    public static void init() {
        // Load config early
        WmbConfig.load();

        // Initialize networking
        WmbNetwork.init();

        // Register Brigadier commands via Architectury API
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> {
            WmbCommands.register(dispatcher);
        });

        // Register tick hooks
        TickEvent.SERVER_PRE.register(server -> {
            // Capture server tick start to measure duration
            if (WmbConfig.get().metrics.enabled) TICK_START_NANOS = System.nanoTime(); else TICK_START_NANOS = 0L;
            RegionalTpsService.onServerPreTick(server);
            // Update proximity every configured interval (5 ticks if unset)
            var prox = WmbConfig.get().proximity;
            // Non-positive config values fall back to 5. This also keeps the modulo below from
            // dividing by zero.
            int interval = prox.updateIntervalTicks > 0 ? prox.updateIntervalTicks : 5;
            // Example: with interval 5, updates run on counter values 0, 5, 10 and so on.
            if ((PROX_COUNTER++ % interval) == 0) {
                ProximityService.update(server);
            }
            AsyncEntityTracker.onServerPreTick(server);
        });
        TickEvent.SERVER_POST.register(server -> {
            // Compute and record server tick duration
            long end = System.nanoTime();
            // Read the volatile once so the check and the subtraction use the same value.
            long start = TICK_START_NANOS;
            if (start != 0L) {
                Metrics.onServerTickDuration(end - start);
            }
            // The auto-tuner is still called when metrics are disabled, but it receives 0.
            long tickDuration = start != 0L ? (end - start) : 0L;
            // Auto-tuner hooks into server tick duration
            AutoTuner.onServerTick(tickDuration);
            AsyncEntityTracker.onServerPostTick(server);
            RegionalTpsService.onServerPostTick(server);
            StressTestManager.onServerTick(server);
        });

        LOGGER.info("WMB initialized");
    }
}
