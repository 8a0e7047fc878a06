/*
 * Exercises the static request-grouping state of PathGroupManager and the shared-path store of
 * SharedPathRegistry. Entries are keyed by a dimension string, an origin chunk and a target key,
 * and the last int argument is the current tick. The assertions run in order on the same keys, so
 * each call depends on the entries that the earlier calls left behind.
 */
package org.braretec.wmb.path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_11;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class PathGroupingAndSharingTest {
    private final class_1923 origin = new class_1923(3, -2);

    @Test
    void groupingWindowDefersRepeatsOfTheSameKeyOnly() {
        // The first request for dimension d, origin and target 7 at tick 100 opens a window of 5
        // and is not deferred; a repeat at 104 falls inside it.
        assertFalse(PathGroupManager.shouldDefer("d", origin, 7L, 5, 100));
        assertTrue(PathGroupManager.shouldDefer("d", origin, 7L, 5, 104));
        assertFalse(PathGroupManager.shouldDefer("d", origin, 8L, 5, 104), "another target");
        assertFalse(PathGroupManager.shouldDefer("e", origin, 7L, 5, 104), "another dimension");
        // Tick 105 is 100 + 5, so the window covers ticks 100 to 104. This call opens a new
        // window, which is why 106 is deferred.
        assertFalse(PathGroupManager.shouldDefer("d", origin, 7L, 5, 105), "the window has passed");
        assertTrue(PathGroupManager.shouldDefer("d", origin, 7L, 5, 106), "and a new one began");
        // With a window of 0, even an identical request on the same tick is never deferred.
        assertFalse(PathGroupManager.shouldDefer("d", origin, 9L, 0, 1));
        assertFalse(PathGroupManager.shouldDefer("d", origin, 9L, 0, 1), "no window, no grouping");
        // An entity target 5 and a position at chunk (5, 0) must not map to the same bucket, or
        // their requests would be grouped together.
        assertNotEquals(PathGroupManager.bucketForTargetEntity(5), PathGroupManager.bucketForTargetPos(new class_1923(5, 0)));
    }

    @Test
    void sharedPathIsClaimedOnceWithinItsLifetime() {
        class_1308 mob = class_1299.ZOMBIE.method_5883(new MinecraftServer().method_3847(MinecraftServer.OVERWORLD));
        class_11 path = mob.method_5942().createPath(new class_2338(10, 64, 0), 1);
        // Published at tick 100. A claim for target 2 finds nothing, and a claim at 120 with ttl
        // 20 (age 20) still succeeds, so the age limit is inclusive.
        SharedPathRegistry.publish("d", origin, 1L, path, 100);
        assertNull(SharedPathRegistry.tryClaim("d", origin, 2L, 100, 20));
        assertSame(path, SharedPathRegistry.tryClaim("d", origin, 1L, 120, 20));
        assertNull(SharedPathRegistry.tryClaim("d", origin, 1L, 120, 20), "claimed already");
        // An age of 21 with ttl 20, and an age of -1, are both treated as expired. The failed
        // claim also removes the entry, so the next claim at a valid tick still gets null.
        for (int[] ageAndTtl : List.of(new int[] {21, 20}, new int[] {-1, 20})) {
            SharedPathRegistry.publish("d", origin, 3L, path, 100);
            assertNull(SharedPathRegistry.tryClaim("d", origin, 3L, 100 + ageAndTtl[0], ageAndTtl[1]));
            assertNull(SharedPathRegistry.tryClaim("d", origin, 3L, 100, 20), "an expired entry is dropped");
        }
        SharedPathRegistry.publish("d", origin, 4L, path, 100);
        // The publish at tick 200 finds target 4's entry 100 ticks old, past its ttl, and removes
        // it. The claim at 110 then fails even though its own age would be only 10.
        SharedPathRegistry.publish("d", origin, 5L, path, 200);
        assertNull(SharedPathRegistry.tryClaim("d", origin, 4L, 110, 20), "dropped when a later publish finds it expired");
    }
}
