/*
 * Holds the whole mod configuration as public, mutable nested sections whose field initialisers
 * are the defaults, and keeps one live instance that code reads through get(). load() and reload()
 * write a default file when none exists, then let Gson build a fresh instance from the JSON and
 * swap it in whole. Gson builds each section through its no-arg constructor, so keys that are
 * absent keep their initialiser values: {"dab": {"d0": 20.0}} gives d0=20.0 and d1=32.0. When
 * reading fails, the instance already in use stays live.
 */
package org.braretec.wmb.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * WMB configuration, kept as JSON in config/wmb.json under the game directory. Every field has a
 * default, so a file that lacks a section or a value gets the default for it.
 */
public final class WmbConfig {
    private static final Logger LOGGER = LogManager.getLogger("wmb");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path FILE = Path.of("config", "wmb.json");

    /**
     * Replaced whole on load and reload. Presets and the /wmb toggles change the live object.
     */
    private static volatile WmbConfig INSTANCE = new WmbConfig();

    /**
     * Every section is non-null by default, but an explicit JSON null for a key leaves that
     * section null; hasRegionalTps checks for this in regionalTPS.
     */
    public Dab dab = new Dab();
    public Culling culling = new Culling();
    public Visibility visibility = new Visibility();
    public Proximity proximity = new Proximity();
    public AsyncSpawn asyncSpawn = new AsyncSpawn();
    public AsyncTracker asyncTracker = new AsyncTracker();
    public Checks checks = new Checks();
    public Metrics metrics = new Metrics();
    public Pathfinding pathfinding = new Pathfinding();
    public RegionalTPS regionalTPS = new RegionalTPS();
    public Tuning tuning = new Tuning();

    public static final class Dab {
        public boolean enabled = true;
        /**
         * Presets.apply AGGRESSIVE sets these to 12, 24 and 48, and the mid, far and distant
         * multipliers to 3, 6 and 12, leaving nearMultiplier at 1.
         */
        public double d0 = 16.0;
        public double d1 = 32.0;
        public double d2 = 64.0;
        public double hysteresisBlocks = 2.0;
        public int nearMultiplier = 1;
        public int midMultiplier = 2;
        public int farMultiplier = 4;
        public int distantMultiplier = 8;
        /** Keyed by dimension id, for example "minecraft:the_nether". */
        public Map<String, DabOverride> perDimension = new HashMap<>();
        /** Keyed by entity type id, for example "minecraft:zombie". */
        public Map<String, DabOverride> perEntityOverrides = new HashMap<>();
    }

    /** A null value keeps the global setting. */
    public static final class DabOverride {
        public Double d0;
        public Double d1;
        public Double d2;
        public Integer nearMultiplier;
        public Integer midMultiplier;
        public Integer farMultiplier;
        public Integer distantMultiplier;
        /**
         * Unlike the boxed fields above, these are primitives, so a missing key means false rather
         * than "use the global value".
         */
        public boolean exempt;
        public boolean highPriority;
    }

    /** What culling and visibility culling share: an idle mob still steps once every allowEveryNTicks. */
    public static class IdleCulling {
        /**
         * Gson also serialises inherited fields, so these keys are read from inside both the
         * "culling" and the "visibility" objects, each with its own copy.
         */
        public boolean enabled = false;
        public int allowEveryNTicks = 4;
        public boolean requireNoTarget = true;
        public boolean requireNoPath = true;
        public boolean requireLowMotion = true;
        public double lowMotionSpeed = 0.05;
        public boolean exemptNamed = true;
        public boolean exemptLeashed = true;
        public boolean exemptOwned = true;
        public boolean exemptPersistent = true;
    }

    public static final class Culling extends IdleCulling {
        public double minDistance = 48.0;
    }

    public static final class Visibility extends IdleCulling {
        public int playerChunkRange = 2;
    }

    public static final class Proximity {
        public int updateIntervalTicks = 5;
    }

    public static final class AsyncSpawn {
        public boolean enabled = false;
        public int threadPoolSize = 1;
    }

    public static final class AsyncTracker {
        public boolean enabled = false;
        public boolean perDimensionPools = false;
        public int threadPoolSize = 2;
        public int threadPoolSizePerDim = 1;
        public int updateInterval = 10;
        public int cacheDuration = 5;
        public double maxTrackingDistance = 64.0;
    }

    public static final class Checks {
        public int suffocationInterval = 4;
    }

    public static final class Metrics {
        public boolean enabled = false;
    }

    public static final class Pathfinding {
        public boolean enabled = true;
        public int minRecalcInterval = 10;
        public int groupWindowTicks = 5;
        public int cacheTtlTicks = 20;
        public boolean experimentalShareEnabled = false;
        public int shareTtlTicks = 20;
    }

    public static final class RegionalTPS {
        public boolean enabled = true;
        public int regionSize = 4;
        public int windowTicks = 39;
        public double hysteresisPct = 0.1;
        public Thresholds thresholds = new Thresholds();
        public Scaling scaling = new Scaling();
        /** "dimension:rx,rz" (or "path:rx,rz") to a level name of scaling.levels. */
        public Map<String, String> staticRegions = new LinkedHashMap<>();
    }

    public static final class Thresholds {
        public double maxTickMs = 10.0;
        public int maxEntities = 100;
        public int maxBlockEntities = 50;
    }

    public static final class Scaling {
        /**
         * Copied into a LinkedHashMap because Map.of returns an immutable map.
         */
        public Map<String, Integer> levels = new LinkedHashMap<>(Map.of(
                "normal", 1, "warning", 2, "critical", 4, "emergency", 8));
    }

    public static final class Tuning {
        public boolean enabled = false;
        public double targetTickMs = 40.0;
        public int windowTicks = 100;
        public int cooldownTicks = 200;
        public int minRecalcMin = 5;
        public int minRecalcMax = 40;
        public double kp = 0.5;
        public double ki = 0.05;
        public double kd = 0.1;
        public int maxStepPerWindow = 2;
        public double integralMaxAbs = 50.0;
    }

    /**
     * A caller that holds the returned object across a reload keeps the old instance, because
     * load() replaces the reference rather than the contents.
     */
    public static WmbConfig get() {
        return INSTANCE;
    }

    public static boolean hasRegionalTps() {
        return INSTANCE.regionalTPS != null;
    }

    /** Reads the file, writing it with the defaults first when it is absent. */
    public static void load() {
        try {
            if (!Files.exists(FILE)) {
                // newBufferedWriter does not create missing parent directories, so the config
                // folder is made first.
                Files.createDirectories(FILE.getParent());
                try (Writer w = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                    GSON.toJson(new WmbConfig(), w);
                }
            }
            try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                WmbConfig read = GSON.fromJson(r, WmbConfig.class);
                // Gson returns null for empty input, so an empty file falls back to the defaults
                // instead of leaving INSTANCE null.
                INSTANCE = read != null ? read : new WmbConfig();
            }
        } catch (IOException | JsonParseException e) {
            // This also covers a failed write of the default file, which leaves INSTANCE as it
            // was.
            LOGGER.error("Could not read {}, keeping the current config", FILE, e);
        }
    }

    public static void reload() {
        // Because this is load(), a file deleted while the game runs is recreated with the
        // defaults and those are applied.
        load();
    }
}
