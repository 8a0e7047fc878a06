/*
 * Round-trips the heatmap and region detail payloads through WmbNetwork's encode and decode
 * methods. It reaches them by reflection and uses one class_2540 that wraps a growable Netty heap
 * buffer. Encode writes into the buffer and decode reads from it. Every field, and each array row,
 * must come back equal.
 */
package org.braretec.wmb.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;

import net.minecraft.class_2540;

import org.braretec.wmb.regional.RegionalTpsService.Heatmap;
import org.braretec.wmb.regional.RegionalTpsService.RegionDetail;
import org.braretec.wmb.regional.RegionalTpsService.RegionStats.RegionPriority;
import org.junit.jupiter.api.Test;

/** The heatmap and region detail payloads survive encoding and decoding. */
class WmbNetworkTest {
    /**
     * Picks the first declared method with the name, whatever its parameters, and makes it
     * accessible. It invokes the method with a null target, so only static methods work, and a
     * name with no match throws NoSuchMethodException.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : WmbNetwork.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void heatmapRoundTrip() throws Exception {
        // Includes negative origins, fractional values, a tick above the int range, and a player
        // count of 300, so a narrower encoding of any of these would fail the round trip.
        Heatmap hm = new Heatmap("minecraft:the_nether", -3, 7, 2,
                new double[][] {{0.5, 1.25}, {2.0, 40.75}}, new double[][] {{1, 2}, {3, 4}},
                new int[][] {{1, 2}, {4, 8}}, new int[][] {{0, 1}, {2, 300}},
                new RegionPriority[][] {{RegionPriority.SPAWN, RegionPriority.NORMAL}, {RegionPriority.INACTIVE, RegionPriority.WILDERNESS}},
                123456789012L, 19.5);
        class_2540 buf = new class_2540(Unpooled.buffer());
        call("encodeHeatmap", buf, hm);
        // Decode reads from the same buffer, starting where encode's writes began.
        Heatmap back = (Heatmap) call("decodeHeatmap", buf);
        assertEquals("minecraft:the_nether -3 7 2 123456789012 19.5",
                back.dim + " " + back.originRx + " " + back.originRz + " " + back.size + " " + back.tick + " " + back.globalTPS);
        for (int r = 0; r < 2; r++) {
            assertArrayEquals(hm.avgMs[r], back.avgMs[r]);
            assertArrayEquals(hm.avgMem[r], back.avgMem[r]);
            assertArrayEquals(hm.multiplier[r], back.multiplier[r]);
            assertArrayEquals(hm.playerCount[r], back.playerCount[r]);
            assertArrayEquals(hm.priority[r], back.priority[r]);
        }
        // No bytes are left over, so decode consumed exactly what encode wrote: no field is
        // skipped or read twice.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void regionDetailRoundTrip() throws Exception {
        // The three history arrays have lengths 2, 1 and 3, so each length has to travel with its
        // array.
        RegionDetail d = new RegionDetail("minecraft:overworld", -1, 2, 3.5, 64.25, 4, 8, 10, 11, 12, 13, 99L,
                new double[] {1.5, 2.5}, new double[] {0.25}, new int[] {1, 0, 2}, 40, 30, RegionPriority.PLAYER_BASE,
                true, 5, 6);
        class_2540 buf = new class_2540(Unpooled.buffer());
        call("encodeRegionDetail", buf, d);
        RegionDetail b = (RegionDetail) call("decodeRegionDetail", buf);
        assertEquals("minecraft:overworld -1 2 3.5 64.25 4 8 10 11 12 13 99 40 30 PLAYER_BASE true 5 6",
                String.join(" ", b.dim, "" + b.rx, "" + b.rz, "" + b.avgMs, "" + b.avgMem, "" + b.multiplier,
                        "" + b.targetMultiplier, "" + b.lastActiveTicks, "" + b.lastBeCount, "" + b.lastSchedTickCount,
                        "" + b.lastRedstoneUpdates, "" + b.tick, "" + b.entityCount, "" + b.mobCount, "" + b.priority,
                        "" + b.emergencyMode, "" + b.consecutiveGoodTicks, "" + b.consecutiveBadTicks));
        assertArrayEquals(d.msHistory, b.msHistory);
        assertArrayEquals(d.memHistory, b.memHistory);
        assertArrayEquals(d.playerHistory, b.playerHistory);
    }
}
