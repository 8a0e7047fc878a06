package org.braretec.wmb.tune;

import org.braretec.wmb.config.WmbConfig;

/**
 * PID control of pathfinding.minRecalcInterval (and the async tracker's interval addend) from the
 * measured server tick time. Runs on the server thread.
 */
public final class AutoTuner {
    private AutoTuner() {}

    private static int samples = 0;
    private static long sampleNanos = 0L;
    private static double integral = 0.0;
    private static double lastError = 0.0;
    private static int cooldown = 0;
    private static volatile int trackerAddend = 0;

    /**
     * Called every server tick. 0 means the tick was not measured and is no sample. While tuning is
     * off the controller is reset and nothing changes.
     */
    public static void onServerTick(long tickNanos) {
        WmbConfig cfg = WmbConfig.get();
        WmbConfig.Tuning t = cfg.tuning;
        if (!t.enabled) {
            samples = 0;
            sampleNanos = 0L;
            integral = 0.0;
            lastError = 0.0;
            cooldown = 0;
            trackerAddend = 0;
            return;
        }
        if (cooldown > 0) cooldown--;
        if (tickNanos <= 0L) return;
        sampleNanos += tickNanos;
        if (++samples < Math.max(1, t.windowTicks)) return;

        // Positive error: ticks are slower than the target, so paths are recalculated less often.
        double error = sampleNanos / 1_000_000.0 / samples - t.targetTickMs;
        samples = 0;
        sampleNanos = 0L;
        integral = Math.max(-t.integralMaxAbs, Math.min(t.integralMaxAbs, integral + error));
        double output = t.kp * error + t.ki * integral + t.kd * (error - lastError);
        lastError = error;
        if (cooldown > 0) return;

        int maxStep = Math.max(0, t.maxStepPerWindow);
        int step = (int) Math.round(Math.max(-maxStep, Math.min(maxStep, output)));
        var pf = cfg.pathfinding;
        int next = Math.max(t.minRecalcMin, Math.min(t.minRecalcMax, pf.minRecalcInterval + step));
        if (next == pf.minRecalcInterval) return;
        pf.minRecalcInterval = next;
        trackerAddend = Math.max(0, Math.min(t.minRecalcMax - t.minRecalcMin, trackerAddend + step));
        cooldown = t.cooldownTicks;
    }

    /** Ticks added to the async tracker's update interval; 0 while tuning is off. */
    public static int getTrackerIntervalAddend() {
        return trackerAddend;
    }
}
