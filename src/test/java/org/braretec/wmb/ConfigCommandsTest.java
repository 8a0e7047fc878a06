/*
 * Starts one game with a written config file for all the tests in this class, so the live config
 * and the tuner state carry over from one test to the next in whatever order they run. Each test
 * therefore reloads or rewrites the file itself before relying on values from it, and restores the
 * file afterwards.
 */
package org.braretec.wmb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.braretec.wmb.tune.AutoTuner;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** config/wmb.json with /wmb reload, the presets and the auto-tuner, in the started game. */
class ConfigCommandsTest {
    /**
     * The tiny targetTickMs makes every window's error large and positive, and kp 100 pushes the
     * output far past maxStepPerWindow. Each window that is not in cooldown therefore moves
     * minRecalcInterval up by exactly 2: 10, then 12, then 14, which is clamped to 13.
     */
    private static final String FILE = """
            {"dab": {"d0": 20.0},
             "metrics": {"enabled": true},
             "pathfinding": {"minRecalcInterval": 10},
             "tuning": {"targetTickMs": 0.0001, "windowTicks": 10, "cooldownTicks": 20, "kp": 100.0,
                        "minRecalcMin": 5, "minRecalcMax": 13, "maxStepPerWindow": 2}}
            """;

    @BeforeAll
    static void start() throws Exception {
        Game.start(FILE);
    }

    @Test
    void fileValuesAreUsedAndReloadReadsTheEditedFile() throws Exception {
        assertTrue(Game.run("/wmb stats").contains("d0=20.0 d1=32.0"));
        Files.writeString(Game.CONFIG, FILE.replace("\"d0\": 20.0", "\"d0\": 24.0"));
        String out = Game.run("/wmb reload", "/wmb stats");
        // The original file is restored before the assertions, so a failure here cannot leave the
        // edited d0 for later tests.
        Files.writeString(Game.CONFIG, FILE);
        assertTrue(out.contains("[WMB] Config reloaded."), out);
        assertTrue(out.contains("d0=24.0 d1=32.0"), out);
    }

    @Test
    void presetsChangeTheLiveConfigUntilReload() {
        String aggressive = Game.run("/wmb preset aggressive", "/wmb stats");
        assertTrue(aggressive.contains("[WMB] Preset applied: AGGRESSIVE"), aggressive);
        // nearMultiplier keeps the balanced default of 1, since AGGRESSIVE sets only the other
        // three.
        assertTrue(aggressive.contains("d0=12.0") && aggressive.contains("multipliers[n=1,m=3,f=6,d=12]"), aggressive);
        String vanilla = Game.run("/wmb preset vanilla", "/wmb stats");
        assertTrue(vanilla.contains("DAB: disabled") && vanilla.contains("suffocationInterval=1"), vanilla);
        assertTrue(Game.run("/wmb preset balanced", "/wmb stats").contains("DAB: enabled d0=16.0"));
        // Reload replaces the preset-modified instance with one read from the file, so d0 returns
        // to 20.0.
        assertTrue(Game.run("/wmb reload", "/wmb stats").contains("d0=20.0"));
    }

    @Test
    void tuningStepsMinRecalcWithinBoundsAndOnlyWhileOn() throws Exception {
        // The reload clears any preset left by another test and restores minRecalcInterval 10 from
        // the file.
        Game.run("/wmb reload", "/wmb tuning on");
        assertEquals(12.0, Game.value(Game.run("tick 10", "/wmb stats"), "minRecalcInterval"), "one window, one full step");
        // cooldownTicks is 20, so after 10 ticks 10 remain, and the window that completes returns
        // before stepping.
        assertEquals(12.0, Game.value(Game.run("tick 10", "/wmb stats"), "minRecalcInterval"), "cooldown");
        // By this window the cooldown has counted down to 0, so it steps +2 and is clamped to 13.
        // trackerAddend goes 2 + 2 = 4, within the cap of 13 - 5 = 8.
        assertEquals(13.0, Game.value(Game.run("tick 10", "/wmb stats"), "minRecalcInterval"), "held at minRecalcMax");
        // Run through probe so the game's copy of AutoTuner is read, not the copy in the test's
        // class loader.
        assertTrue((int) Game.probe(ConfigCommandsTest.class, "trackerAddend") > 0);
        Game.run("/wmb tuning off", "tick 30");
        assertEquals(13.0, Game.value(Game.run("/wmb stats"), "minRecalcInterval"));
        assertEquals(0, (int) Game.probe(ConfigCommandsTest.class, "trackerAddend"));
    }

    static int trackerAddend() {
        return AutoTuner.getTrackerIntervalAddend();
    }
}
