/*
 * Checks AutoTuner's stepping of pathfinding.minRecalcInterval from 10 down to minRecalcMin, using
 * 1 ms ticks, a 4-tick window and no cooldown set on the live WmbConfig.
 */
package org.braretec.wmb.tune;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.braretec.wmb.config.WmbConfig;
import org.junit.jupiter.api.Test;

class AutoTunerTest {
    @Test
    void fastTicksStepDownToTheLowerBoundAndUnmeasuredTicksAreNoSamples() {
        WmbConfig cfg = WmbConfig.get();
        cfg.tuning.enabled = true;
        cfg.tuning.windowTicks = 4;
        cfg.tuning.cooldownTicks = 0;
        cfg.tuning.minRecalcMin = 7;
        cfg.pathfinding.minRecalcInterval = 10;
        // Three 1 ms ticks and ten unmeasured ones give only 3 of the 4 samples a window needs.
        for (int i = 0; i < 3; i++) AutoTuner.onServerTick(1_000_000L);
        for (int i = 0; i < 10; i++) AutoTuner.onServerTick(0L);
        assertEquals(10, cfg.pathfinding.minRecalcInterval, "three samples make no window");
        AutoTuner.onServerTick(1_000_000L);
        // The fourth 1 ms sample closes the window, and the interval falls by 2 from 10.
        assertEquals(8, cfg.pathfinding.minRecalcInterval, "one step of at most maxStepPerWindow");
        for (int i = 0; i < 40; i++) AutoTuner.onServerTick(1_000_000L);
        assertEquals(7, cfg.pathfinding.minRecalcInterval);
        // The addend is clamped at 0, so steps that only go down leave it there.
        assertEquals(0, AutoTuner.getTrackerIntervalAddend());
    }
}
