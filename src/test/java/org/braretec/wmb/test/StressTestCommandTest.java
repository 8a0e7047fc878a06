/*
 * Runs /wmb stresstest in a game started with metrics on, sending console lines through Game.run
 * and counting living mobs tagged wmb_stress with a probe that runs inside the game. The first
 * test follows one run from its start through a live report to the report and cleanup it does by
 * itself; the second checks stop and the messages for bad input.
 */
package org.braretec.wmb.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1297;
import net.minecraft.class_238;

import org.braretec.wmb.Game;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /wmb stresstest in the started game. */
class StressTestCommandTest {
    @BeforeAll
    static void start() throws Exception {
        Game.start("{\"metrics\": {\"enabled\": true}}");
    }

    @Test
    void runsSpawnsInBatchesReportsAndCleansUp() throws Exception {
        // After one tick 64 of the 100 have spawned and 36 remain, and the probe then finds the
        // same 64 tagged mobs alive.
        String started = Game.run("/wmb stresstest start minecraft:zombie 100 16 100 20 4");
        assertTrue(started.contains("[WMB] Stress test started: entity=minecraft:zombie count=100"), started);
        assertTrue(Game.run("tick 1", "/wmb stresstest status").contains("remaining=36 spawns{attempted=64,ok=64,fail=0}"));
        assertEquals(64, Game.probe(StressTestCommandTest.class, "taggedAlive"));
        assertTrue(Game.run("/wmb stresstest start minecraft:cow").contains("[WMB] Stress test already running."));
        String live = Game.run("tick 40", "/wmb stresstest report");
        assertTrue(live.contains("[WMB] StressTest Live Report") && Game.value(live, "ordersIssued") == 200, live);
        // The ticks add up to 1 + 40 + 59 = 100, the run's length, so the final report appears
        // here and every tagged mob is gone.
        String end = Game.run("tick 59");
        assertTrue(end.contains("[WMB] StressTest Report") && end.contains("Runtime: ticks=100"), end);
        assertEquals(0, Game.probe(StressTestCommandTest.class, "taggedAlive"));
        assertTrue(Game.run("/wmb stresstest status").contains("[WMB] StressTest: idle"));
    }

    @Test
    void stopEndsTheTestAndMistakesAreReported() throws Exception {
        assertTrue(Game.run("/wmb stresstest stop").contains("[failure] [WMB] No stress test running."));
        assertTrue(Game.run("/wmb stresstest start minecraft:nothing").contains("[WMB] Unknown entity id: minecraft:nothing"));
        assertTrue(Game.run("/wmb stresstest start minecraft:armor_stand").contains("[WMB] Entity must be a Mob type."));
        // 6000 is above the count argument's maximum of 5000, so parsing fails before the command
        // runs.
        assertTrue(Game.run("/wmb stresstest start minecraft:zombie 6000 16 100 20 4").contains("[failure] Integer must not be more than 5000"));
        String stopped = Game.run("/wmb stresstest start minecraft:cow", "tick 2", "/wmb stresstest stop");
        assertTrue(stopped.contains("[WMB] StressTest Report") && stopped.contains("Stress test stopped."), stopped);
        assertEquals(0, Game.probe(StressTestCommandTest.class, "taggedAlive"));
    }

    static int taggedAlive() {
        int n = 0;
        // Counts only living entities with the wmb_stress tag within 500 blocks of the origin
        // horizontally.
        for (class_1297 e : Game.level().method_18467(class_1297.class, new class_238(-500, -100, -500, 500, 400, 500))) {
            if (e.method_5805() && e.method_5752().contains("wmb_stress")) n++;
        }
        return n;
    }
}
