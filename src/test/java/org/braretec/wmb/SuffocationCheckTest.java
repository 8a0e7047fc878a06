/*
 * Spawns three armor stands at default settings (suffocationInterval 4), keeps one still, moves
 * one every tick and puts one below the ground, then ticks the server 20 times. It compares how
 * many real wall checks each ran: only the still one, not in a wall, reuses results, giving 20 / 4
 * = 5 checks, while the other two check on every one of the 20 ticks.
 */
package org.braretec.wmb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** EntitySuffocationMixin in the started game, with checks.suffocationInterval 4. */
class SuffocationCheckTest {
    @BeforeAll
    static void start() throws Exception {
        Game.start(null);
    }

    @Test
    void onlyAStationaryNotInWallResultIsReused() throws Exception {
        // stationary, moved every tick, stuck in the ground: real checks over 20 ticks
        assertEquals("5 20 20", Game.probe(SuffocationCheckTest.class, "wallChecksOver20Ticks"));
    }

    static String wallChecksOver20Ticks() {
        class_1297 still = Game.spawn("minecraft:armor_stand", 20, 20);
        class_1297 moving = Game.spawn("minecraft:armor_stand", 25, 20);
        class_1297 stuck = Game.spawn("minecraft:armor_stand", 30, 20);
        // Moved down to y 60 after spawning, so it sits inside the ground.
        stuck.method_33574(new class_243(30, 60, 20));
        for (int i = 0; i < 20; i++) {
            // A new z on each tick counts as movement, so no result is reused.
            moving.method_33574(new class_243(25, 64, 20 + i));
            Game.level().method_8503().tick();
        }
        return still.wallChecks + " " + moving.wallChecks + " " + stuck.wallChecks;
    }
}
