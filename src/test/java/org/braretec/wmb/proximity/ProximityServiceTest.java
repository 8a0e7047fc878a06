/*
 * Checks ProximityService's squared distance to the nearest player, before any update and after
 * the first player moves and update runs.
 */
package org.braretec.wmb.proximity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class ProximityServiceTest {
    @Test
    void nearestPlayerDistanceInAndBeyondTheGrid() {
        MinecraftServer server = new MinecraftServer();
        class_3218 level = server.method_3847(MinecraftServer.OVERWORLD);
        // With no update yet, the result is infinite.
        assertEquals(Double.POSITIVE_INFINITY, ProximityService.nearestPlayerDistSqr(level, 0, 64, 0), "before any update");
        level.method_18456().get(0).method_33574(new class_243(-300, 70, 400));
        ProximityService.update(server);
        // From (-303, 64, 404) to the player at (-300, 70, 400): 3² + 6² + 4² = 61, so height
        // counts too.
        assertEquals(3 * 3 + 6 * 6 + 4 * 4, ProximityService.nearestPlayerDistSqr(level, -303, 64, 404), 1e-9);
        // 5000 blocks out along x, the value is still the exact 25,000,000 within 1e-6.
        assertEquals(5000.0 * 5000.0, ProximityService.nearestPlayerDistSqr(level, 4700, 70, 400), 1e-6, "beyond ring 8");
    }
}
