/*
 * Runs PathNavigationMixin in a game started with metrics and path sharing on. The probe methods
 * get each mob's navigation from method_5942 and call createPath on it. The path each call returns
 * is compared by identity with earlier ones, which tells a cached, shared, deferred, cancelled or
 * supplied result apart from a fresh search. The metrics pathfindCount and the stats "calls" value
 * count the searches.
 */
package org.braretec.wmb.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_11;
import net.minecraft.class_1308;
import net.minecraft.class_2338;

import org.braretec.wmb.Game;
import org.braretec.wmb.api.event.WMBPathfindRequestEvent;
import org.braretec.wmb.metrics.Metrics;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PathNavigationMixin in the started game, with path sharing on. */
class PathfindingTest {
    @BeforeAll
    static void start() throws Exception {
        Game.start("{\"metrics\": {\"enabled\": true}, \"pathfinding\": {\"experimentalShareEnabled\": true}}");
    }

    /**
     * Every mob starts with field_6012 at 1000, and the probes advance that field to step past the
     * minimum recalculation interval.
     */
    private static class_1308 idleMob(double x, double z) {
        class_1308 mob = (class_1308) Game.spawn("minecraft:cow", x, z);
        mob.method_31472();
        mob.field_6012 = 1000;
        return mob;
    }

    @Test
    void repeatRequestsGetTheCachedPathUntilMinRecalcInterval() throws Exception {
        // Expected: the repeat is cached, the request 30 later is searched, exactly 2 searches are
        // counted, and the repeated failed search gives null.
        assertEquals("cached searched 2 null", Game.probe(PathfindingTest.class, "repeatRequests"));
    }

    static String repeatRequests() {
        class_1308 mob = idleMob(500, 500);
        class_2338 target = new class_2338(540, 64, 500);
        long searches = Metrics.snapshot().pathfindCount;
        class_11 first = mob.method_5942().createPath(target, 1);
        // A target 3 blocks off the first one still gets the same cached instance.
        String again = mob.method_5942().createPath(target.method_10069(3, 0, 0), 1) == first ? "cached" : "searched";
        mob.field_6012 += 30;
        String later = mob.method_5942().createPath(target, 1) == first ? "cached" : "searched";
        // The count covers the first search and the one after 30 ticks; the cached answer at 445
        // adds nothing.
        String counted = later + " " + (Metrics.snapshot().pathfindCount - searches);
        // A search that fails is not answered, when repeated, with the path to the earlier target.
        mob.method_5942().createPath(mob.method_24515(), 1);
        // The repeat is expected to return null, not the earlier path stored in first.
        class_11 failedAgain = mob.method_5942().createPath(mob.method_24515(), 1);
        return again + " " + counted + " " + (failedAgain == null ? "null" : "an earlier path");
    }

    @Test
    void sharedPathsAreClaimedOnceAndGroupedRequestsDeferred() throws Exception {
        assertEquals("shared deferred searched", Game.probe(PathfindingTest.class, "sharing"));
    }

    /** Five mobs in one chunk ask for paths to the same target chunk. */
    static String sharing() {
        class_2338 target = new class_2338(740, 64, 700);
        // The first mob searches, and its result is what the second mob should get back by
        // identity.
        class_11 published = idleMob(700, 700).method_5942().createPath(target, 1);
        String second = idleMob(701, 701).method_5942().createPath(target, 1) == published ? "shared" : "searched";
        class_1308 withOwnPath = idleMob(702, 702);
        // This mob first takes a path to another target. Its next request must not be answered
        // with that own path.
        class_11 own = withOwnPath.method_5942().createPath(new class_2338(702, 64, 760), 1);
        withOwnPath.field_6012++;
        class_11 path = withOwnPath.method_5942().createPath(target, 1);
        // Expected "deferred": the request falls in the grouping window that the earlier requests
        // to this target opened.
        String third = path == null ? "deferred" : path == own ? "its path to another target" : "searched";
        class_11 fourth = idleMob(703, 703).method_5942().createPath(target, 1);
        // The shared path was claimed once already, so the fourth mob is expected to get a fresh,
        // non-null search.
        return second + " " + third + " " + (fourth != null && fourth != published ? "searched" : "claimed twice");
    }

    @Test
    void requestListenersCancelOrSupplyThePath() throws Exception {
        assertEquals("null supplied", Game.probe(PathfindingTest.class, "listeners"));
    }

    static String listeners() {
        class_1308 cancelled = idleMob(900, 900);
        class_1308 supplied = idleMob(950, 950);
        // A third mob builds the custom path, so its identity differs from anything the two tested
        // mobs could search for themselves.
        class_11 custom = idleMob(960, 960).method_5942().createPath(new class_2338(990, 64, 960), 1);
        // The listener stays registered for the rest of the game; identity checks limit it to
        // these two mobs.
        WMBPathfindRequestEvent.register(ctx -> {
            if (ctx.mob == cancelled) ctx.cancel();
            if (ctx.mob == supplied) ctx.setPath(custom);
        });
        class_11 a = cancelled.method_5942().createPath(new class_2338(930, 64, 900), 1);
        class_11 b = supplied.method_5942().createPath(new class_2338(930, 64, 950), 1);
        return (a == null ? "null" : "searched") + " " + (b == custom ? "supplied" : "searched");
    }

    @Test
    void searchesAreCountedInStats() {
        // After 100 ticks the stats "calls" value must be above zero.
        assertTrue(Game.value(Game.run("tick 100", "/wmb stats"), "calls") > 0);
    }
}
