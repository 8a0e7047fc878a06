/*
 * Starts a game in which overworld region (0, 0) is fixed at "critical". It checks the region's
 * listing and the regional stats counter. It then counts furnace block-entity ticks and chunk
 * random ticks over 40 server ticks, for an interior chunk, an edge chunk, and a chunk in an
 * unthrottled region.
 */
package org.braretec.wmb.regional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.braretec.wmb.Game;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A static region at "critical": its interior block entities, chunks and mobs tick every fourth tick. */
class RegionalThrottlingTest {
    @BeforeAll
    static void start() throws Exception {
        // The key is the dimension id followed by the region's x,z.
        Game.start("{\"metrics\": {\"enabled\": true},"
                + " \"regionalTPS\": {\"staticRegions\": {\"minecraft:overworld:0,0\": \"critical\"}}}");
    }

    @Test
    void throttledRegionSkipsInteriorTicksButEdgeChunksAlwaysTick() throws Exception {
        String out = Game.run("tick 10", "/wmb regions here", "/wmb stats");
        // The region reports multiplier 4 both now and as its target.
        assertTrue(out.contains("x=0 z=0 mult=4->4 pri=SPAWN"), out);
        assertTrue(Game.value(out, "regional") > 0, "mobs in the region are skipped by it");
        // Chunks 1 and 2 of region (0, 0) are interior, 0 and 3 are its edges; region (1, 1) is not throttled.
        assertEquals("40 10 40 40 10 40", Game.probe(RegionalThrottlingTest.class, "ticksOver40"));
    }

    /** Block entity ticks, then chunk ticks, of chunks (0,0), (1,2) and (4,4). */
    static String ticksOver40() throws Exception {
        class_3218 level = Game.level();
        // Records the furnace ticks and chunk random-tick counters of chunks (0,0), (1,2) and
        // (4,4), in that order.
        long[] before = {furnace(0, 0), furnace(1, 2), furnace(4, 4),
                level.getChunk(0, 0).randomTicks, level.getChunk(1, 2).randomTicks, level.getChunk(4, 4).randomTicks};
        for (int i = 0; i < 40; i++) level.method_8503().tick();
        long[] after = {furnace(0, 0), furnace(1, 2), furnace(4, 4),
                level.getChunk(0, 0).randomTicks, level.getChunk(1, 2).randomTicks, level.getChunk(4, 4).randomTicks};
        StringBuilder sb = new StringBuilder();
        // The three chunk counters are divided by 3, so an unthrottled chunk reads 120 / 3 = 40.
        // The interior chunk (1,2), ticked every fourth tick, reads 10 for both its furnace and
        // its chunk.
        for (int i = 0; i < 6; i++) sb.append(i > 0 ? " " : "").append((after[i] - before[i]) / (i < 3 ? 1 : 3));
        return sb.toString();
    }

    /**
     * Reads class_1937's private blockEntityTickers list by reflection and finds the entry at the
     * chunk's center, such as (24, 64, 40) for chunk (1, 2). It throws AssertionError if there is
     * none.
     */
    private static long furnace(int cx, int cz) throws Exception {
        Field tickers = class_1937.class.getDeclaredField("blockEntityTickers");
        tickers.setAccessible(true);
        class_2338 pos = new class_2338(cx * 16 + 8, 64, cz * 16 + 8);
        for (Object t : (List<?>) tickers.get(Game.level())) {
            // Each entry is cast to class_3218.Furnace, and its method_31705 position is compared
            // with the chunk center.
            if (((class_3218.Furnace) t).method_31705().equals(pos)) return ((class_3218.Furnace) t).ticks;
        }
        throw new AssertionError("no block entity at " + pos);
    }
}
