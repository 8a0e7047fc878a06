/*
 * Drives RegionalTpsService through whole ticks and checks the multipliers, priorities, forced and
 * static levels, per-chunk tick permission and the heatmap and detail exports that result. Each
 * tick runs onServerPreTick, reads the multiplier of one block position, records that position's
 * AI time when it is above zero and ends with onServerPostTick. Positions are block coordinates,
 * so block 3000 lies in region 46 (3000 / 64 = 46.875) and chunk 281 in region 70. The tests work
 * in different regions, and those that add static regions clear them again.
 */
package org.braretec.wmb.regional;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_243;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.regional.RegionalTpsService.RegionStats.RegionPriority;
import org.junit.jupiter.api.Test;

/** RegionalTpsService driven by its tick hooks, with regions of 4 chunks (64 blocks). */
class RegionalTpsServiceTest {
    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * server and overworld level here.
     */
    private final MinecraftServer server = new MinecraftServer();
    private final class_3218 level = server.method_3847(MinecraftServer.OVERWORLD);

    /** One tick in which the region at pos spends aiMillis on AI. */
    private void tick(class_2338 pos, double aiMillis) {
        RegionalTpsService.onServerPreTick(server);
        multiplier(pos);
        // Milliseconds become nanoseconds, so 10.0 gives 10,000,000; with 0 ms nothing is
        // recorded, and the tests below treat such ticks as good ones.
        if (aiMillis > 0) RegionalTpsService.recordEntityAiDuration(level, pos, (long) (aiMillis * 1_000_000));
        RegionalTpsService.onServerPostTick(server);
    }

    private int multiplier(class_2338 pos) {
        return RegionalTpsService.currentRegionMultiplier(level, pos);
    }

    @Test
    void slowRegionsStepUpOneLevelAtATimeAndStepDownAfterGoodTicks() {
        class_2338 pos = new class_2338(3000, 64, 3000);
        tick(pos, 10.0);
        // A region seen near a player within 6000 ticks is a PLAYER_BASE: 0.7 x 10 ms = 7 ms warns.
        assertEquals(2, multiplier(pos));
        assertTrue(RegionalTpsService.regionInfo(level, pos).contains("pri=PLAYER_BASE"));
        // Fifty ticks at 15 ms, above the 14 ms critical bound named below, take the region from
        // level 2 to multiplier 4.
        for (int i = 0; i < 50; i++) tick(pos, 15.0);
        assertEquals(4, multiplier(pos), "critical above 14 ms");
        // 150 good ticks stay below the 200 that the message names, so the level must hold; 100
        // more make 250 and bring it back to 1.
        for (int i = 0; i < 150; i++) tick(pos, 0.0);
        assertEquals(4, multiplier(pos), "held until 200 good ticks");
        for (int i = 0; i < 100; i++) tick(pos, 0.0);
        assertEquals(1, multiplier(pos));
        // Region (0, 0) is reported as SPAWN although no AI time was ever recorded for it.
        assertTrue(RegionalTpsService.regionInfo(level, new class_2338(0, 64, 0)).contains("pri=SPAWN"));
    }

    @Test
    void staticRegionsAndForcedLevels() {
        // This key has no namespace while the edge test uses the namespaced form, and both take
        // effect.
        WmbConfig.get().regionalTPS.staticRegions.put("overworld:50,50", "critical");
        class_2338 fixed = new class_2338(50 * 64, 64, 50 * 64);
        tick(fixed, 0.0);
        tick(fixed, 0.0);
        tick(fixed, 0.0);
        assertEquals(4, multiplier(fixed));
        WmbConfig.get().regionalTPS.staticRegions.clear();

        // A quiet region with a long run of good ticks would step down at once, were it not forced.
        class_2338 quiet = new class_2338(60 * 64, 64, 60 * 64);
        for (int i = 0; i < 300; i++) tick(quiet, 0.0);
        // Forces region (60, 60), at block 3840, to critical for 50 ticks: 3 + 47 ticks keep it at
        // 4, and by the 52nd tick it has fallen.
        RegionalTpsService.forceRegionLevel(level, 60, 60, "critical", 50);
        for (int i = 0; i < 3; i++) tick(quiet, 0.0);
        assertEquals(4, multiplier(quiet));
        for (int i = 0; i < 47; i++) tick(quiet, 0.0);
        assertEquals(4, multiplier(quiet), "held for the duration");
        tick(quiet, 0.0);
        tick(quiet, 0.0);
        assertTrue(multiplier(quiet) < 4, "falls once the duration has passed");
    }

    @Test
    void edgeChunksAlwaysTickAndInteriorOnesFollowTheMultiplier() {
        // With 4-chunk regions chunk 0 is the first of region 0 and chunk -1 the last of region
        // -1, so both are on a border; chunk -2 is third in region -1 and chunk 1 second in region
        // 0, so (-2, 1) is interior.
        assertTrue(RegionalTpsService.isEdgeChunk(0, 1));
        assertTrue(RegionalTpsService.isEdgeChunk(-1, 1));
        assertFalse(RegionalTpsService.isEdgeChunk(-2, 1));
        WmbConfig.get().regionalTPS.staticRegions.put("minecraft:overworld:70,70", "warning");
        class_2338 pos = new class_2338(70 * 64, 64, 70 * 64);
        tick(pos, 0.0);
        tick(pos, 0.0);
        int allowed = 0, edgeAllowed = 0;
        for (int i = 0; i < 10; i++) {
            tick(pos, 0.0);
            // Chunk 281 is second in region 70 on both axes and so interior, while chunk 280 in
            // the next call is the region's first, a border chunk.
            if (RegionalTpsService.allowRegionTick(level, 70 * 4 + 1, 70 * 4 + 1, true)) allowed++;
            if (RegionalTpsService.allowRegionTick(level, 70 * 4, 70 * 4 + 1, true)) edgeAllowed++;
        }
        WmbConfig.get().regionalTPS.staticRegions.clear();
        // The warning level gives multiplier 2, so the interior chunk may tick on 5 of the 10
        // ticks while the edge chunk ticks on all 10.
        assertEquals(5, allowed);
        assertEquals(10, edgeAllowed);
    }

    @Test
    void heatmapAndDetailExportTheRegionsAround() {
        class_2338 pos = new class_2338(80 * 64 + 10, 64, 81 * 64 + 10);
        tick(pos, 8.0);
        tick(pos, 9.0);
        class_1308 mob = class_1299.ZOMBIE.method_5883(level);
        mob.method_33574(new class_243(80 * 64 + 5, 64, 81 * 64 + 5));
        level.method_8649(mob);
        // Centred on region (80, 80) with radius 2: 2 * 2 + 1 = 5 regions a side, starting at 80 -
        // 2 = 78.
        RegionalTpsService.Heatmap hm = RegionalTpsService.exportHeatmap(level, new class_2338(80 * 64, 64, 80 * 64), 2);
        assertEquals(5, hm.size);
        assertEquals(78, hm.originRx);
        assertEquals(2, hm.multiplier[3][2], "row 3 is rz 81, column 2 is rx 80");
        // Region (81, 80) saw no AI time and stays at 1.
        assertEquals(1, hm.multiplier[2][3]);
        assertEquals(RegionPriority.NORMAL, hm.priority[0][0]);
        RegionalTpsService.RegionDetail detail = RegionalTpsService.exportRegionDetail(level, hm.dim, 80, 81);
        assertArrayEquals(new double[] {8.0, 9.0}, detail.msHistory, 1e-9, "oldest first");
        assertEquals(1, detail.mobCount);
        // By origin the corner is named directly: with origin (80, 81) and last argument 1, cell
        // [0][0] is the slow region itself.
        assertEquals(2, RegionalTpsService.exportHeatmapByOrigin(level, hm.dim, 80, 81, 1).multiplier[0][0]);
        // Read between ticks, as the command does: the player stands in region (0, 0).
        RegionalTpsService.Heatmap home = RegionalTpsService.exportHeatmap(level, new class_2338(0, 64, 0), 1);
        assertEquals(1, home.playerCount[1][1]);
        assertEquals(0, home.playerCount[1][2]);
        assertEquals(1, RegionalTpsService.exportHeatmapByOrigin(level, hm.dim, 0, 0, 1).playerCount[0][0]);
        // Once nothing has touched region (80, 81) for 10000 ticks, it is dropped.
        for (int i = 0; i <= 10000; i++) tick(pos.method_10069(640, 0, 0), 0.0);
        // An empty history is what the export gives for a region no longer kept.
        assertEquals(0, RegionalTpsService.exportRegionDetail(level, hm.dim, 80, 81).msHistory.length);
    }
}
