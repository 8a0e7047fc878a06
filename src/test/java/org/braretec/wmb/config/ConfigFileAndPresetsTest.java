/*
 * Drives WmbConfig through a load and reload cycle on the real config/wmb.json, and checks
 * Presets.apply by name. The file test depends on its steps running in order: a missing file
 * first, then a partial edit, then broken JSON. Each step relies on what the one before it left in
 * the shared config.
 */
package org.braretec.wmb.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigFileAndPresetsTest {
    /**
     * The path is relative, so it resolves against the working directory, and the test deletes and
     * rewrites that real file.
     */
    private static final Path FILE = Path.of("config", "wmb.json");

    @Test
    void missingFileIsWrittenWithDefaultsAndAnEditedOneIsRead() throws Exception {
        // Deleting first forces load down its missing-file path, which must write the defaults
        // out.
        Files.deleteIfExists(FILE);
        WmbConfig.load();
        // The match includes the single space after the colon, so it depends on the written JSON
        // being pretty-printed that way.
        assertTrue(Files.readString(FILE).contains("\"updateIntervalTicks\": 5"));
        assertEquals(4, WmbConfig.get().regionalTPS.scaling.levels.get("critical"));
        // Only two keys are present, so every other field must come from the defaults.
        Files.writeString(FILE, "{\"proximity\": {\"updateIntervalTicks\": 9}, \"regionalTPS\": {\"windowTicks\": 3}}");
        WmbConfig.reload();
        assertEquals(9, WmbConfig.get().proximity.updateIntervalTicks);
        assertEquals(3, WmbConfig.get().regionalTPS.windowTicks);
        assertEquals(4, WmbConfig.get().regionalTPS.regionSize, "absent values keep their defaults");
        // The JSON is truncated. Reload must keep the 9 from the previous load rather than fall
        // back to the default 5.
        Files.writeString(FILE, "{\"proximity\": ");
        WmbConfig.reload();
        assertEquals(9, WmbConfig.get().proximity.updateIntervalTicks, "a broken file keeps the config in use");
        // Removes the file so it does not leak into later runs.
        Files.delete(FILE);
    }

    @Test
    void presetsByNameAndNothingForOtherNames() {
        WmbConfig cfg = new WmbConfig();
        cfg.dab.d0 = 3.0;
        // Lowercase is rejected and d0 stays 3.0, so preset names match case-sensitively, and a
        // failed apply changes nothing.
        assertFalse(Presets.apply(cfg, "vanilla"));
        assertEquals(3.0, cfg.dab.d0);
        assertTrue(Presets.apply(cfg, "VANILLA"));
        assertFalse(cfg.dab.enabled || cfg.culling.enabled || cfg.visibility.enabled || cfg.asyncSpawn.enabled
                || cfg.asyncTracker.enabled || cfg.pathfinding.enabled || cfg.regionalTPS.enabled);
        assertEquals(1, cfg.checks.suffocationInterval);
        assertTrue(Presets.apply(cfg, "AGGRESSIVE"));
        // The comparison uses a fresh config, so AGGRESSIVE must raise distantMultiplier above the
        // default, not merely keep it.
        assertTrue(cfg.dab.enabled && cfg.culling.enabled && cfg.dab.distantMultiplier > new WmbConfig().dab.distantMultiplier);
        // Applied on top of AGGRESSIVE, BALANCED must set d0 back to 16.0 and switch culling off
        // again, not only set its own fields.
        assertTrue(Presets.apply(cfg, "BALANCED"));
        assertEquals(16.0, cfg.dab.d0);
        assertFalse(cfg.culling.enabled);
    }
}
