/*
 * Starts one game with no config file, so load() writes and applies the defaults, and the tests in
 * this class share it. Because callers feed the counters only while metrics are enabled, tests
 * that read counts turn metrics on first. Tests that move the player move it back, so that later
 * tests still find it at spawn.
 */
package org.braretec.wmb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import architectury_inject_wmb_common_17cf13ab22e64bc5b305d18d40c6ac94_95bb5bf3ec3d24fdf0a60f2cf47ff37d03867a1775c8d05e52bb81c26a0da354wmbcommon12SNAPSHOTdevjar.PlatformMethods;

/** The server side started from the main entrypoint, and the commands that read it (default config). */
class ServerStartTest {
    @BeforeAll
    static void start() throws Exception {
        Game.start(null);
    }

    @Test
    void startLoadsConfigRegistersCommandsAndTicks() throws Exception {
        assertTrue(Game.startOutput.contains("WMB initialized"), Game.startOutput);
        // Pretty printing puts a space after each colon, which this exact text relies on.
        assertTrue(Files.readString(Game.CONFIG).contains("\"suffocationInterval\": 4"));
        String out = Game.run("/wmb metrics on", "tick 20", "/wmb stats");
        assertTrue(Game.value(out, "aiExecuted") > 0, out);
    }

    @Test
    void metricsLinesAppearOnlyWhileMetricsAreOn() {
        String on = Game.run("/wmb metrics on", "tick 5", "/wmb stats", "/wmb trackerstats");
        assertTrue(on.contains("[WMB] Metrics enabled"));
        assertTrue(on.contains("aiExecuted=") && on.contains("TrackerMetrics:"), on);
        String off = Game.run("/wmb metrics off", "/wmb stats", "/wmb trackerstats");
        assertTrue(off.contains("[WMB] Metrics disabled"));
        assertTrue(off.contains("AsyncTracker: enabled=false"), off);
        // With metrics off, the stats and tracker commands omit the counter lines and still print
        // the config lines.
        assertFalse(off.contains("aiExecuted=") || off.contains("TrackerMetrics:"), off);
    }

    @Test
    void statsCountsGrowWithTicks() {
        String first = Game.run("/wmb metrics on", "tick 40", "/wmb stats");
        for (String line : new String[] {"DAB: enabled", "Proximity:", "AsyncSpawn:", "AsyncTracker:", "Checks:",
                "Tuning:", "PathfindingCfg:", "skippedBreakdown", "Pathfinding: calls=", "Tick: avg="}) {
            assertTrue(first.contains(line), line + " in " + first);
        }
        String second = Game.run("tick 40", "/wmb stats");
        assertTrue(Game.value(second, "aiExecuted") > Game.value(first, "aiExecuted"));
        // value takes the last "dab=" in the output, which is the DAB skip count in the breakdown.
        assertTrue(Game.value(second, "dab") > Game.value(first, "dab"), "far mobs are skipped by DAB");
        assertTrue(Game.value(second, "calls") > 0, "mob navigation is counted by the pathfinding mixin");
    }

    @Test
    void profileMeasuresAiStepsBetweenStartAndStop() {
        assertTrue(Game.run("/wmb profile start").contains("[WMB] Profiling started."));
        String out = Game.run("tick 10", "/wmb profile stop");
        assertTrue(Game.value(out, "steps") > 0 && Game.value(out, "total") > 0, out);
        // With no ticks between start and stop, the reset in start() leaves the count at 0 even
        // though the previous measurement counted steps.
        assertEquals(0.0, Game.value(Game.run("/wmb profile start", "/wmb profile stop"), "steps"));
    }

    @Test
    void regionsShowTheCallersRegionAndTheBusiest() {
        String out = Game.run("tick 5", "/wmb regions here", "/wmb regions top 3");
        assertTrue(out.contains("[WMB] Region: minecraft:overworld") && out.contains("x=0 z=0"), out);
        assertTrue(out.contains("[WMB] Top Regions (by avg AI ms):"), out);
        // Splitting on the marker gives one more piece than there are occurrences, so this checks
        // that exactly three regions are listed.
        assertEquals(3, out.split(" - minecraft:overworld").length - 1, out);
    }

    @Test
    void debugShowsTheNearestMobAndTheChunk() {
        String out = Game.run("tp 0.5 64 0.5", "/wmb debug entity", "/wmb debug chunk");
        assertTrue(out.contains("[WMB] Entity minecraft:zombie") && out.contains("interval=1"), out);
        assertTrue(out.contains("[WMB] Chunk 0,0 mobs="), out);
        // Far from spawn no mob is in range. The teleport back keeps later tests near the zombie
        // at the origin.
        String empty = Game.run("tp 5000 64 5000", "/wmb debug entity", "tp 0.5 64 0.5");
        assertTrue(empty.contains("[WMB] No mob within 16 blocks."), empty);
    }

    @Test
    void platformIsFabric() {
        // The platform class injected at build time reports which loader the game runs on.
        assertEquals("fabric", PlatformMethods.getCurrentTarget());
    }
}
