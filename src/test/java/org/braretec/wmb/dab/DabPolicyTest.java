/*
 * Calls DabPolicy.computeInterval directly on mobs built in a new server's overworld. It passes
 * squared distances to the nearest player and, where given, the mob's previous interval. The tests
 * cover the distance buckets and the hysteresis band, the exemptions from names, leashes, owners,
 * the API and the enabled flag, and the per-dimension and per-type overrides. The tests edit the
 * shared WmbConfig.get() instance and WmbApi marks, and they restore each change before returning.
 */
package org.braretec.wmb.dab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.braretec.wmb.api.WmbApi;
import org.braretec.wmb.config.WmbConfig;
import org.junit.jupiter.api.Test;

/** DabPolicy with the default config: d0 16, d1 32, d2 64, hysteresis 2, multipliers 1, 2, 4, 8. */
class DabPolicyTest {
    private final MinecraftServer server = new MinecraftServer();
    private final class_3218 level = server.method_3847(MinecraftServer.OVERWORLD);

    /**
     * Returns the mob that type.method_5883 gives for the overworld; the mob has no name, leash or
     * owner until a test sets one.
     */
    private class_1308 mob(class_1299<? extends class_1308> type) {
        return type.method_5883(level);
    }

    @Test
    void bucketsByDistanceWithHysteresisAtTheEdges() {
        class_1308 zombie = mob(class_1299.ZOMBIE);
        // The second argument is squared. 16*16 is exactly d0 and still gives 1, so each edge
        // belongs to the nearer bucket: 17 gives 2, 64 gives 4, and 65 gives 8.
        assertEquals(1, DabPolicy.computeInterval(zombie, 16 * 16));
        assertEquals(2, DabPolicy.computeInterval(zombie, 17 * 17));
        assertEquals(4, DabPolicy.computeInterval(zombie, 64 * 64));
        assertEquals(8, DabPolicy.computeInterval(zombie, 65 * 65));
        // Infinite distance, as when no player is known, falls into the slowest bucket.
        assertEquals(8, DabPolicy.computeInterval(zombie, Double.POSITIVE_INFINITY));
        // Inside the band 14..18 around d0 the mob keeps the bucket it came from.
        assertEquals(1, DabPolicy.computeInterval(zombie, 17 * 17, 1));
        // At 15 blocks, inside 14..18, the previous interval 2 is kept even though 15 alone would
        // give 1.
        assertEquals(2, DabPolicy.computeInterval(zombie, 15 * 15, 2));
        // At 19 blocks, outside the band, the previous interval 1 is dropped and the plain bucket
        // 2 applies.
        assertEquals(2, DabPolicy.computeInterval(zombie, 19 * 19, 1));
        // At 13 blocks, below the d0 band, the previous interval 8 has no effect and the plain
        // bucket 1 applies.
        assertEquals(1, DabPolicy.computeInterval(zombie, 13 * 13, 8));
        // The band also works at d2: 63 lies within 62..66, so the previous 8 is kept where 63
        // alone gives 4.
        assertEquals(8, DabPolicy.computeInterval(zombie, 63 * 63, 8));
    }

    @Test
    void exemptMobsRunEveryTick() {
        // 500 blocks is far past d2, so any mob that is not exempt would get 8 here.
        double far = 500 * 500;
        class_1308 named = mob(class_1299.ZOMBIE);
        named.customName = "Bob";
        class_1308 leashed = mob(class_1299.ZOMBIE);
        leashed.leashed = true;
        class_1299.Tamable owned = class_1299.WOLF.method_5883(level);
        owned.owner = mob(class_1299.ZOMBIE);
        for (class_1308 m : new class_1308[] {named, leashed, owned, mob(class_1299.field_6119), mob(class_1299.field_6116)}) {
            assertEquals(1, DabPolicy.computeInterval(m, far));
        }
        // A wolf with no owner is throttled, so the owner, not the type, exempts the one at 138.
        assertEquals(8, DabPolicy.computeInterval(mob(class_1299.WOLF), far), "a wolf with no owner");
        WmbApi.markExempt(class_1299.COW);
        assertEquals(1, DabPolicy.computeInterval(mob(class_1299.COW), far));
        // Each API mark is removed before the next check, and the final 8 shows that no mark
        // remains on the type.
        WmbApi.unmarkExempt(class_1299.COW);
        WmbApi.markHighPriority(class_1299.COW);
        assertEquals(1, DabPolicy.computeInterval(mob(class_1299.COW), far));
        WmbApi.unmarkHighPriority(class_1299.COW);
        assertEquals(8, DabPolicy.computeInterval(mob(class_1299.COW), far));
        // The config flag overrides everything. It is set back to true because the config is
        // shared with the other tests.
        WmbConfig.get().dab.enabled = false;
        assertEquals(1, DabPolicy.computeInterval(mob(class_1299.COW), far));
        WmbConfig.get().dab.enabled = true;
    }

    @Test
    void perDimensionAndPerEntityOverrides() {
        // The override maps belong to the shared config; the finally block clears both, even when
        // an assertion fails.
        WmbConfig.Dab dab = WmbConfig.get().dab;
        WmbConfig.DabOverride dim = new WmbConfig.DabOverride();
        dim.d0 = 40.0;
        dim.distantMultiplier = 16;
        dab.perDimension.put("minecraft:overworld", dim);
        WmbConfig.DabOverride zombie = new WmbConfig.DabOverride();
        zombie.farMultiplier = 3;
        dab.perEntityOverrides.put("minecraft:zombie", zombie);
        WmbConfig.DabOverride dragon = new WmbConfig.DabOverride();
        dab.perEntityOverrides.put("minecraft:ender_dragon", dragon);
        WmbConfig.DabOverride cow = new WmbConfig.DabOverride();
        cow.exempt = true;
        dab.perEntityOverrides.put("minecraft:cow", cow);
        try {
            // 30 blocks would give 2 under the default d0 of 16; the dimension's d0 of 40 makes it
            // 1.
            assertEquals(1, DabPolicy.computeInterval(mob(class_1299.WOLF), 30 * 30), "d0 from the dimension");
            // 100 blocks is in the distant bucket, where the dimension's distantMultiplier of 16
            // replaces 8.
            assertEquals(16, DabPolicy.computeInterval(mob(class_1299.WOLF), 100 * 100));
            // 50 blocks is past d0 40 and short of d2 64. The zombie's farMultiplier of 3 takes
            // the place of 4.
            assertEquals(3, DabPolicy.computeInterval(mob(class_1299.ZOMBIE), 50 * 50), "far multiplier of the type");
            // field_6119 gave 1 in the exemption test; with the entries above, it is expected to
            // get the dimension's 16.
            assertEquals(16, DabPolicy.computeInterval(mob(class_1299.field_6119), 100 * 100), "a boss with an entry is throttled");
            // exempt in a per-type entry wins even at 100 blocks.
            assertEquals(1, DabPolicy.computeInterval(mob(class_1299.COW), 100 * 100));
        } finally {
            dab.perDimension.clear();
            dab.perEntityOverrides.clear();
        }
    }
}
