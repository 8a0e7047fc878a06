/*
 * Checks the MobMixin throttling inside a started game. Each test passes the name of a static
 * method of this class to Game.probe and compares the string it returns. Those methods spawn mobs,
 * advance the server with direct tick calls, and read the per-mob aiSteps counter. Some tests also
 * read counters from /wmb stats output through Game.value.
 */
package org.braretec.wmb.dab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1299;
import net.minecraft.class_1308;

import org.braretec.wmb.Game;
import org.braretec.wmb.api.WmbApi;
import org.braretec.wmb.api.event.WMBEntityTickEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DAB, culling, the public API and the tick events, through MobMixin in the started game. */
class MobAiThrottlingTest {
    @BeforeAll
    static void start() throws Exception {
        // Passes null where the other game tests pass a config JSON string.
        Game.start(null);
        // Metrics are switched on so that the stats counters read at 214 and 278 move.
        Game.run("/wmb metrics on");
    }

    @Test
    void farMobsStepEveryNthTickAndExemptOnesEveryTick() throws Exception {
        String counts = (String) Game.probe(MobAiThrottlingTest.class, "aiStepsOver32Ticks");
        // near, distant, named, leashed, owned, boss, exempt type, high-priority type
        assertEquals("32 4 32 32 32 32 32 32", counts);
        assertTrue(Game.value(Game.run("/wmb stats"), "dab") > 0);
    }

    static String aiStepsOver32Ticks() {
        class_1308 near = (class_1308) Game.spawn("minecraft:zombie", 5, 5);
        class_1308 distant = (class_1308) Game.spawn("minecraft:zombie", 1500, 0);
        class_1308 named = (class_1308) Game.spawn("minecraft:zombie", 1500, 10);
        named.customName = "Bob";
        class_1308 leashed = (class_1308) Game.spawn("minecraft:zombie", 1500, 20);
        leashed.leashed = true;
        class_1299.Tamable owned = (class_1299.Tamable) Game.spawn("minecraft:wolf", 1500, 30);
        owned.owner = Game.player();
        class_1308 boss = (class_1308) Game.spawn("minecraft:ender_dragon", 1500, 40);
        class_1308 exempt = (class_1308) Game.spawn("minecraft:cow", 1500, 50);
        // Marks apply to the type returned by method_5864, so every mob of that type is affected
        // until the unmark at 235.
        WmbApi.markExempt(exempt.method_5864());
        class_1308 high = (class_1308) Game.spawn("minecraft:wither", 1500, 60);
        WmbApi.markHighPriority(high.method_5864());
        class_1308[] mobs = {near, distant, named, leashed, owned, boss, exempt, high};
        for (int i = 0; i < 32; i++) Game.level().method_8503().tick();
        StringBuilder sb = new StringBuilder();
        for (class_1308 m : mobs) sb.append(sb.length() > 0 ? " " : "").append(m.aiSteps);
        // Removes both marks so that cows and withers spawned by other probes are throttled
        // normally.
        WmbApi.unmarkExempt(exempt.method_5864());
        WmbApi.unmarkHighPriority(high.method_5864());
        return sb.toString();
    }

    @Test
    void immediateTickAndIntervalFromTheApi() throws Exception {
        assertEquals("8 1 1", Game.probe(MobAiThrottlingTest.class, "immediateTick"));
    }

    static String immediateTick() {
        class_1308 distant = (class_1308) Game.spawn("minecraft:zombie", 1500, -100);
        // 16 ticks let the distant zombie settle into its interval-8 countdown before the request.
        for (int i = 0; i < 16; i++) Game.level().method_8503().tick();
        int before = distant.aiSteps;
        WmbApi.requestImmediateTick(distant);
        Game.level().method_8503().tick();
        // The step after the requested one is skipped by the DAB countdown again.
        Game.level().method_8503().tick();
        // Expected "8 1 1": the interval stays 8, the two ticks add exactly one step (the
        // requested one), and a zombie spawned at 3, 3 gets interval 1.
        return WmbApi.getDabInterval(distant) + " " + (distant.aiSteps - before) + " "
                + WmbApi.getDabInterval((class_1308) Game.spawn("minecraft:zombie", 3, 3));
    }

    @Test
    void tickEventsSurroundExecutedStepsOnly() throws Exception {
        // With interval 8 over 32 ticks, the zombie steps 4 times, and pre and post also fire 4
        // times, so skipped ticks fire no events.
        assertEquals("4 4 4", Game.probe(MobAiThrottlingTest.class, "eventCounts"));
    }

    static String eventCounts() {
        class_1308 distant = (class_1308) Game.spawn("minecraft:zombie", 1500, -200);
        AtomicInteger pre = new AtomicInteger(), post = new AtomicInteger();
        // The listeners are never removed, so the identity check keeps mobs from other probes out
        // of the counts.
        WMBEntityTickEvent.registerPre(m -> { if (m == distant) pre.incrementAndGet(); });
        WMBEntityTickEvent.registerPost(m -> { if (m == distant) post.incrementAndGet(); });
        for (int i = 0; i < 32; i++) Game.level().method_8503().tick();
        return pre.get() + " " + post.get() + " " + distant.aiSteps;
    }

    @Test
    void cullingAndVisibilitySkipFarIdleMobsWhenEnabled() throws Exception {
        // Culling and visibility are enabled only through this file and the reload. The file is
        // deleted right after the two runs so the settings do not stay on disk.
        Files.writeString(Game.CONFIG, "{\"culling\": {\"enabled\": true}, \"visibility\": {\"enabled\": true},"
                + " \"metrics\": {\"enabled\": true}}");
        String before = Game.run("/wmb reload", "/wmb stats");
        String after = Game.run("tick 300", "/wmb stats");
        Files.delete(Game.CONFIG);
        assertTrue(Game.value(after, "entity") > Game.value(before, "entity"), after);
        assertTrue(Game.value(after, "visibility") > Game.value(before, "visibility"), after);
    }
}
