// Stand-in for Minecraft's ServerLevel (intermediary class_3218): the flat overworld with the local
// player, mobs from near spawn to about two hundred blocks away and some ticking block entities. Each
// tick: chunk ticks around the players, natural spawning, entity ticks, block entity ticks.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Unlike the game's level, chunks here are made on first request, and a chunk tick only adds the
 * random tick speed, fixed at 3, to a counter instead of random-ticking blocks by the
 * randomTickSpeed game rule.
 */
public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Map<Long, class_2818> chunks = new HashMap<>();
    private final Map<UUID, class_1297> byUuid = new HashMap<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> dimension) {
        super(dimension);
        this.server = server;
    }

    /** Mobs of three kinds on a spiral out to about 200 blocks, and a furnace in each chunk near spawn. */
    public void populate() {
        List<class_1299<? extends class_1308>> kinds = List.of(class_1299.ZOMBIE, class_1299.COW, class_1299.WOLF);
        for (int i = 0; i < 48; i++) {
            double angle = i * 2.39996, dist = 4 + i * 4.2;
            class_1308 mob = kinds.get(i % kinds.size()).method_5883(this);
            mob.method_33574(new class_243(Math.cos(angle) * dist, SURFACE_Y, Math.sin(angle) * dist));
            method_8649(mob);
        }
        for (int cx = -4; cx <= 4; cx++) {
            for (int cz = -4; cz <= 4; cz++) {
                addBlockEntityTicker(new Furnace(new class_2338(cx * 16 + 8, SURFACE_Y, cz * 16 + 8)));
            }
        }
    }

    public void addPlayer(class_3222 player) {
        players.add(player);
        method_8649(player);
    }

    @Override
    public List<class_3222> method_18456() { return players; }

    public MinecraftServer method_8503() { return server; }

    /**
     * The spawn point is fixed here, while the game reads it from the level's saved data.
     */
    public class_2338 method_43126() { return new class_2338(0, SURFACE_Y, 0); }

    public class_1297 method_14190(UUID id) { return byUuid.get(id); }

    @Override
    public boolean method_8649(class_1297 entity) {
        byUuid.put(entity.method_5667(), entity);
        return super.method_8649(entity);
    }

    public int mobCount() {
        int n = 0;
        for (class_1297 e : entities) if (e instanceof class_1308) n++;
        return n;
    }

    public class_2818 getChunk(int x, int z) {
        return chunks.computeIfAbsent(new class_1923(x, z).method_8324(), k -> new class_2818(new class_1923(x, z)));
    }

    public void tick() {
        int view = server.method_3760().method_14568();
        Set<class_2818> around = new LinkedHashSet<>();
        for (class_3222 p : players) {
            int pcx = p.method_31477() >> 4, pcz = p.method_31479() >> 4;
            for (int dx = -view; dx <= view; dx++) {
                for (int dz = -view; dz <= view; dz++) around.add(getChunk(pcx + dx, pcz + dz));
            }
        }
        for (class_2818 chunk : around) tickChunk(chunk, 3);
        for (class_2818 chunk : around) class_1948.spawnForChunk(this, chunk);
        for (class_1297 e : new ArrayList<>(entities)) {
            if (!e.method_31481()) e.tick();
        }
        entities.removeIf(class_1297::method_31481);
        byUuid.values().removeIf(class_1297::method_31481);
        tickBlockEntities();
    }

    public void tickChunk(class_2818 chunk, int randomTickSpeed) {
        chunk.randomTicks += randomTickSpeed;
    }

    /** A block entity that only counts its ticks. */
    public static final class Furnace implements class_5562 {
        private final class_2338 pos;
        public long ticks;

        Furnace(class_2338 pos) {
            this.pos = pos;
        }

        @Override public void method_31703() { ticks++; }

        @Override public class_2338 method_31705() { return pos; }
    }
}
