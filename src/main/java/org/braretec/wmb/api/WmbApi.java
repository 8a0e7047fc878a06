/*
 * Lets other code exempt entity types, mark them high priority, force one immediate AI tick for a
 * mob, and read its DAB interval. Types are stored by their registry id string, so marks made with
 * different type objects that share an id match each other. Forced ticks are one-shot:
 * requestImmediateTick sets a flag that consumeImmediateTick clears while reporting whether it was
 * set.
 */
package org.braretec.wmb.api;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.braretec.wmb.dab.DabPolicy;

/**
 * Public API for WMB. Other mods can call these to exempt entities or request immediate AI ticks.
 */
public final class WmbApi {
    private WmbApi() {}

    /**
     * Falls back to the type's string form when the registry lookup returns null, so a type
     * without a registry id still gets a key.
     */
    private static String keyOf(class_1299<?> type) {
        class_2960 id = class_7923.field_41177.method_10221(type);
        return id != null ? id.toString() : String.valueOf(type);
    }

    public static void markExempt(class_1299<?> type) {
        EXEMPT_TYPES.add(keyOf(type));
    }

    public static void unmarkExempt(class_1299<?> type) {
        EXEMPT_TYPES.remove(keyOf(type));
    }

    public static boolean isExempt(class_1299<?> type) {
        return EXEMPT_TYPES.contains(keyOf(type));
    }

    public static void markHighPriority(class_1299<?> type) {
        HIGH_PRIORITY_TYPES.add(keyOf(type));
    }

    public static void unmarkHighPriority(class_1299<?> type) {
        HIGH_PRIORITY_TYPES.remove(keyOf(type));
    }

    public static boolean isHighPriority(class_1299<?> type) {
        return HIGH_PRIORITY_TYPES.contains(keyOf(type));
    }

    private static final Set<String> EXEMPT_TYPES = ConcurrentHashMap.newKeySet();

    private static final Set<String> HIGH_PRIORITY_TYPES = ConcurrentHashMap.newKeySet();

    public static void requestImmediateTick(class_1308 mob) {
        if (mob != null) FORCE_TICK.put(mob, Boolean.TRUE);
    }

    public static boolean consumeImmediateTick(class_1308 mob) {
        if (mob == null) return false;
        return FORCE_TICK.remove(mob) != null;
    }

    /**
     * Weak keys let a mob that is no longer referenced elsewhere drop out without an explicit
     * consume, and the synchronized wrapper guards concurrent put and remove.
     */
    private static final Map<class_1308, Boolean> FORCE_TICK = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Computes the DAB interval for a mob from its squared distance to the nearest player
     * in its server level. Returns 1 when the mob is not in a server level.
     */
    public static int getDabInterval(class_1308 mob) {
        if (mob.method_37908() instanceof class_3218 serverLevel) {
            double best = Double.POSITIVE_INFINITY;
            // Keeps the smallest squared distance over all players; with no players, best stays
            // positive infinity and is passed to the policy unchanged.
            for (class_3222 player : serverLevel.method_18456()) {
                double d = player.method_5858(mob);
                if (d < best) best = d;
            }
            return DabPolicy.computeInterval(mob, best);
        }
        return 1;
    }
}
