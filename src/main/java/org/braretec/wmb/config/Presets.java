package org.braretec.wmb.config;

/**
 * Named bundles of settings, applied to the live config at runtime. /wmb reload restores the file's
 * values.
 */
public final class Presets {
    private Presets() {}

    /**
     * Returns false, changing nothing, for a name other than VANILLA, BALANCED or AGGRESSIVE.
     * Metrics and tuning are left as they are.
     */
    public static boolean apply(WmbConfig cfg, String name) {
        switch (name) {
            case "VANILLA" -> {
                balanced(cfg);
                cfg.dab.enabled = false;
                cfg.culling.enabled = false;
                cfg.visibility.enabled = false;
                cfg.asyncSpawn.enabled = false;
                cfg.asyncTracker.enabled = false;
                cfg.checks.suffocationInterval = 1;
                cfg.pathfinding.enabled = false;
                cfg.regionalTPS.enabled = false;
            }
            case "BALANCED" -> balanced(cfg);
            case "AGGRESSIVE" -> {
                balanced(cfg);
                cfg.dab.d0 = 12.0;
                cfg.dab.d1 = 24.0;
                cfg.dab.d2 = 48.0;
                cfg.dab.midMultiplier = 3;
                cfg.dab.farMultiplier = 6;
                cfg.dab.distantMultiplier = 12;
                cfg.culling.enabled = true;
                cfg.visibility.enabled = true;
                cfg.checks.suffocationInterval = 8;
                cfg.pathfinding.minRecalcInterval = 20;
                cfg.pathfinding.groupWindowTicks = 10;
                cfg.pathfinding.experimentalShareEnabled = true;
                cfg.regionalTPS.thresholds.maxTickMs = 5.0;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The defaults of every optimisation section. */
    private static void balanced(WmbConfig cfg) {
        WmbConfig d = new WmbConfig();
        cfg.dab = d.dab;
        cfg.culling = d.culling;
        cfg.visibility = d.visibility;
        cfg.proximity = d.proximity;
        cfg.asyncSpawn = d.asyncSpawn;
        cfg.asyncTracker = d.asyncTracker;
        cfg.checks = d.checks;
        cfg.pathfinding = d.pathfinding;
        cfg.regionalTPS = d.regionalTPS;
    }
}
