package org.braretec.wmb.dab;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2960;
import net.minecraft.class_6025;
import net.minecraft.class_7923;

import org.braretec.wmb.api.WmbApi;
import org.braretec.wmb.config.WmbConfig;

/**
 * Policy for DAB: determines the AI interval for a mob
 * based on distance to the nearest player.
 */
public final class DabPolicy {
    private DabPolicy() {}

    /**
     * Compute the interval (every Nth AI tick) for the given mob. 1 = full speed.
     */
    public static int computeInterval(class_1308 mob, double nearestPlayerDistSqr) {
        return computeInterval(mob, nearestPlayerDistSqr, 0);
    }

    /**
     * Hysteresis-aware variant. When a current interval > 0 is provided and hysteresis
     * is enabled, transitions across bucket boundaries are delayed until the player's
     * distance clearly crosses the boundary by more than the configured hysteresis band.
     * This prevents thrash at bucket edges.
     */
    public static int computeInterval(class_1308 mob, double nearestPlayerDistSqr, int currentInterval) {
        WmbConfig c = WmbConfig.get();
        if (!c.dab.enabled) return 1;
        if (mob.method_5934()) return 1; // leashed
        if (mob.method_16914()) return 1; // named
        if (isOwned(mob)) return 1;
        class_1299<?> type = mob.method_5864();
        if (WmbApi.isExempt(type) || WmbApi.isHighPriority(type)) return 1;

        // Resolve effective thresholds and multipliers with optional per-dimension overrides
        String dimId = mob.method_37908().method_27983().method_29177().toString();
        double d0 = c.dab.d0;
        double d1 = c.dab.d1;
        double d2 = c.dab.d2;
        int nearMul = c.dab.nearMultiplier;
        int midMul = c.dab.midMultiplier;
        int farMul = c.dab.farMultiplier;
        int distantMul = c.dab.distantMultiplier;
        var dimOv = c.dab.perDimension.get(dimId);
        if (dimOv != null) {
            if (dimOv.d0 != null) d0 = dimOv.d0;
            if (dimOv.d1 != null) d1 = dimOv.d1;
            if (dimOv.d2 != null) d2 = dimOv.d2;
            if (dimOv.nearMultiplier != null) nearMul = dimOv.nearMultiplier;
            if (dimOv.midMultiplier != null) midMul = dimOv.midMultiplier;
            if (dimOv.farMultiplier != null) farMul = dimOv.farMultiplier;
            if (dimOv.distantMultiplier != null) distantMul = dimOv.distantMultiplier;
        }

        // Per-entity overrides
        class_2960 id = class_7923.field_41177.method_10221(type);
        // A per-entity entry takes precedence over the boss default. A boss with an entry that is
        // neither exempt nor highPriority gets throttled like any other mob.
        var p = (id != null) ? c.dab.perEntityOverrides.get(id.toString()) : null;
        if (p != null) {
            if (p.exempt || p.highPriority) return 1;
            if (p.nearMultiplier != null) nearMul = p.nearMultiplier;
            if (p.midMultiplier != null) midMul = p.midMultiplier;
            if (p.farMultiplier != null) farMul = p.farMultiplier;
            if (p.distantMultiplier != null) distantMul = p.distantMultiplier;
        } else if (isBoss(type)) {
            // Bosses are exempt by default
            return 1;
        }

        double h = c.dab.hysteresisBlocks;
        // Bands reserved for hysteresis: up-boundary + h, down-boundary - h
        double d0m = Math.max(0.0, d0 - h), d0p = d0 + h;
        double d1m = Math.max(0.0, d1 - h), d1p = d1 + h;
        double d2m = Math.max(0.0, d2 - h), d2p = d2 + h;
        double d0_2 = d0 * d0, d1_2 = d1 * d1, d2_2 = d2 * d2;
        double d0m_2 = d0m * d0m, d0p_2 = d0p * d0p;
        double d1m_2 = d1m * d1m, d1p_2 = d1p * d1p;
        double d2m_2 = d2m * d2m, d2p_2 = d2p * d2p;

        int bucket;
        if (currentInterval > 0 && !(h <= 0.0)) {
            // The current bucket is inferred from the caller's interval: it is the first
            // multiplier that covers it. With equal multipliers the nearer bucket wins, and an
            // interval above farMul maps to bucket 3.
            int currentBucket = currentInterval <= Math.max(1, nearMul) ? 0
                    : (currentInterval <= Math.max(1, midMul) ? 1
                    : (currentInterval <= Math.max(1, farMul) ? 2 : 3));
            double d2s = nearestPlayerDistSqr;
            // Inside a band the mob stays in the nearer bucket only if it was already there or
            // nearer. Example: d0=8, h=2, distance 9 (81) keeps bucket 0, or gives bucket 1 if it
            // came from 1 or beyond.
            if (d2s <= d0m_2) bucket = 0;
            else if (d2s < d0p_2) bucket = (currentBucket <= 0) ? 0 : 1;
            else if (d2s <= d1m_2) bucket = 1;
            else if (d2s < d1p_2) bucket = (currentBucket <= 1) ? 1 : 2;
            else if (d2s <= d2m_2) bucket = 2;
            else if (d2s < d2p_2) bucket = (currentBucket <= 2) ? 2 : 3;
            else bucket = 3;
        } else {
            if (nearestPlayerDistSqr <= d0_2) bucket = 0;
            else if (nearestPlayerDistSqr <= d1_2) bucket = 1;
            else if (nearestPlayerDistSqr <= d2_2) bucket = 2;
            else bucket = 3;
        }

        // Each multiplier is floored at 1, so zero or negative configured values mean full speed.
        return switch (bucket) {
            case 0 -> Math.max(1, nearMul);
            case 1 -> Math.max(1, midMul);
            case 2 -> Math.max(1, farMul);
            default -> Math.max(1, distantMul);
        };
    }

    /**
     * Any Throwable from the owner lookup counts as not owned.
     */
    private static boolean isOwned(class_1308 mob) {
        try {
            if (mob instanceof class_6025 own) {
                return own.method_35057() != null;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Consulted only when the mob type has no per-entity override.
     */
    private static boolean isBoss(class_1299<?> type) {
        return type == class_1299.field_6119 || type == class_1299.field_6116; // ender dragon, wither
    }
}
