package org.braretec.wmb.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import net.minecraft.class_1297;
import net.minecraft.class_1948;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_3222;

import org.braretec.wmb.Game;
import org.braretec.wmb.metrics.Metrics;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Async spawn positions (NaturalSpawnerMixin) and the async entity tracker, in the started game. */
class AsyncWorkTest {
    @BeforeAll
    static void start() throws Exception {
        Game.start("{\"metrics\": {\"enabled\": true}, \"asyncSpawn\": {\"enabled\": true},"
                + " \"asyncTracker\": {\"enabled\": true, \"maxTrackingDistance\": 64.0}}");
    }

    @Test
    void spawnPositionsComeFromThePrecomputedQueue() throws Exception {
        assertEquals("1 32 true", Game.probe(AsyncWorkTest.class, "positionsOfOneChunk"));
        String stats = Game.run("tick 100", "/wmb stats");
        assertTrue(Game.value(stats, "fillBatches") > 1 && Game.value(stats, "candidates") > 32, stats);
    }

    /** The first pick schedules a fill of 32 positions; the next picks come from it. */
    static String positionsOfOneChunk() throws Exception {
        Method pick = class_1948.class.getDeclaredMethod("getRandomPosWithin", net.minecraft.class_1937.class, class_2818.class);
        pick.setAccessible(true);
        class_2818 chunk = Game.level().getChunk(100, 100);
        Thread.sleep(200); // fills scheduled by earlier ticks are done
        Metrics.Snapshot before = Metrics.snapshot();
        pick.invoke(null, Game.level(), chunk);
        long deadline = System.currentTimeMillis() + 5000;
        while (Metrics.snapshot().spawnFillBatches == before.spawnFillBatches && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        boolean inChunkAndAboveTheVanillaRange = false;
        for (int i = 0; i < 32; i++) {
            class_2338 pos = (class_2338) pick.invoke(null, Game.level(), chunk);
            inChunkAndAboveTheVanillaRange |= pos.method_10263() >> 4 == 100 && pos.method_10260() >> 4 == 100 && pos.method_10264() > 65;
        }
        Metrics.Snapshot s = Metrics.snapshot();
        return (s.spawnFillBatches - before.spawnFillBatches) + " " + (s.spawnCandidateCount - before.spawnCandidateCount)
                + " " + inChunkAndAboveTheVanillaRange;
    }

    @Test
    void trackerStartsAndStopsPlayersSeeingEntitiesByRange() throws Exception {
        assertEquals("true false", seenAfterTicks("true false"));
        Game.run("tp 3000 64 3000");
        assertEquals("false false", seenAfterTicks("false false"));
        String status = Game.run("/wmb trackerstats");
        assertTrue(Game.value(status, "submitted") > 0 && Game.value(status, "completed") > 0, status);
        // The player leaves the server, which stays empty for 200 ticks, and joins again near spawn.
        Game.run("tp 0 64 0");
        assertEquals("true false", seenAfterTicks("true false"));
        Game.probe(AsyncWorkTest.class, "leaveAndJoinAgain");
        assertEquals("true false", seenAfterTicks("true false"));
    }

    /** Leaving takes the player off the list, and no entity is seen by it any more. */
    static void leaveAndJoinAgain() {
        class_3222 player = Game.player();
        for (class_1297 e : Game.level().method_18467(class_1297.class, new net.minecraft.class_238(-300, 0, -300, 300, 128, 300))) {
            e.method_5742(player);
        }
        Game.level().method_18456().remove(player);
        for (int i = 0; i < 200; i++) Game.level().method_8503().tick();
        Game.level().method_18456().add(player);
    }

    /** Ticks until the expected result, for at most 500 ticks: the tracker works on other threads. */
    private static String seenAfterTicks(String expected) throws Exception {
        String seen = "";
        for (int i = 0; i < 50 && !seen.equals(expected); i++) {
            Game.run("tick 10");
            seen = (String) Game.probe(AsyncWorkTest.class, "seenNearAndFar");
            Thread.sleep(10);
        }
        return seen;
    }

    /** Whether the player sees all entities within 64 blocks of spawn, and any beyond 100. */
    static String seenNearAndFar() {
        boolean near = true, far = false;
        for (class_1297 e : Game.level().method_18467(class_1297.class, new net.minecraft.class_238(-300, 0, -300, 300, 128, 300))) {
            if (e == Game.player()) continue;
            double d = Math.hypot(e.method_23317(), e.method_23321());
            if (d < 60) near &= e.seenBy.contains(Game.player());
            if (d > 100) far |= e.seenBy.contains(Game.player());
        }
        return near + " " + far;
    }
}
