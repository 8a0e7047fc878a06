/*
 * Carries regional tick-time data between server and client over four channels. The client asks
 * for a heatmap window or for one region's detail, the server builds the answer from
 * RegionalTpsService and sends it back, and the client hands it to HeatmapScreen. init registers
 * the two C2S receivers in every environment and the two S2C receivers only in the client
 * environment. Each payload is written by an encode method and read field for field in the same
 * order by its decode counterpart, and strings go through the length-prefixed UTF-8 helpers at the
 * bottom.
 */
package org.braretec.wmb.network;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;
import dev.architectury.utils.EnvExecutor;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.braretec.wmb.client.HeatmapScreen;
import org.braretec.wmb.client.WmbClient;
import org.braretec.wmb.regional.RegionalTpsService;
import org.braretec.wmb.regional.RegionalTpsService.RegionStats.RegionPriority;

public final class WmbNetwork {
    private WmbNetwork() {}

    // Ресурсы (идентификаторы) каналов — через конструктор
    public static final class_2960 HEATMAP_S2C    = new class_2960("wmb", "heatmap");
    public static final class_2960 HEATMAP_REQ_C2S = new class_2960("wmb", "heatmap_req");
    /**
     * Ids come in request/reply pairs: REGION_DETAIL_C2S is answered on REGION_DETAIL_S2C, and
     * HEATMAP_REQ_C2S on HEATMAP_S2C, so both ends must register the same ids.
     */
    public static final class_2960 REGION_DETAIL_C2S = new class_2960("wmb", "region_detail_req");
    public static final class_2960 REGION_DETAIL_S2C = new class_2960("wmb", "region_detail");

    public static void init() {
        // Клиентские ресиверы — регистрируем только на клиенте
        EnvExecutor.runInEnv(Env.CLIENT, () -> () -> registerClientReceivers());

        // Серверный ресивер запроса детальной информации по региону
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, REGION_DETAIL_C2S, (buf, ctx) -> {
            // Fields are read in exactly the order requestRegionDetail writes them: dimension
            // string, then rx, then rz.
            String dim = readString(buf);
            int rx = buf.method_10816();
            int rz = buf.method_10816();
            class_3222 sp = (class_3222) ctx.getPlayer();
            // A request with no player, or no field_13995 behind it, is dropped and gets no reply.
            if (sp == null || sp.field_13995 == null) return;
            // The level lookup, export and send are deferred through execute; only the values
            // already read are captured, so the incoming buffer is not touched later.
            sp.field_13995.execute(() -> {
                class_3218 level = getServerLevelByDim(sp, dim);
                // An unknown or malformed dimension id makes getServerLevelByDim return null, and
                // the client then gets no answer at all.
                if (level == null) return;
                RegionalTpsService.RegionDetail detail = RegionalTpsService.exportRegionDetail(level, dim, rx, rz);
                var out = new class_2540(Unpooled.buffer());
                encodeRegionDetail(out, detail);
                NetworkManager.sendToPlayer(sp, REGION_DETAIL_S2C, out);
            });
        });

        // Серверный ресивер запроса тепловой карты
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, HEATMAP_REQ_C2S, (buf, ctx) -> {
            // The read order matches requestHeatmap: dimension, origin rx, origin rz, then size,
            // the number of cells per side.
            String dim = readString(buf);
            int originRx = buf.method_10816();
            int originRz = buf.method_10816();
            int size = buf.method_10816();
            class_3222 sp = (class_3222) ctx.getPlayer();
            if (sp == null || sp.field_13995 == null) return;
            sp.field_13995.execute(() -> {
                class_3218 level = getServerLevelByDim(sp, dim);
                if (level == null) return;
                RegionalTpsService.Heatmap hm = RegionalTpsService.exportHeatmapByOrigin(level, dim, originRx, originRz, size);
                var out = new class_2540(Unpooled.buffer());
                encodeHeatmap(out, hm);
                NetworkManager.sendToPlayer(sp, HEATMAP_S2C, out);
            });
        });
    }

    // Выполняется только в клиентской среде
    private static void registerClientReceivers() {
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, HEATMAP_S2C, (buf, ctx) -> {
            RegionalTpsService.Heatmap hm = decodeHeatmap(buf);
            // Decoding runs in the receiver itself, while the client state and the screen are only
            // touched inside the task queued with execute.
            class_310.method_1551().execute(() -> {
                // Сохраняем последнюю полученную тепловую карту в клиенте
                WmbClient.setLastHeatmap(hm);
                var current = class_310.method_1551().field_1755;
                // An open HeatmapScreen is refreshed in place; otherwise HeatmapScreen.open is
                // called, so every heatmap reply brings the screen up.
                if (current instanceof HeatmapScreen hs) {
                    hs.setHeatmap(hm);
                } else {
                    HeatmapScreen.open(hm);
                }
            });
        });
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, REGION_DETAIL_S2C, (buf, ctx) -> {
            RegionalTpsService.RegionDetail detail = decodeRegionDetail(buf);
            class_310.method_1551().execute(() -> {
                var current = class_310.method_1551().field_1755;
                // A detail reply is only applied to an open HeatmapScreen; if another screen or
                // none is showing, the detail is dropped.
                if (current instanceof HeatmapScreen hs) {
                    hs.onRegionDetail(detail);
                }
            });
        });
    }

    /**
     * This uses the same channel as request replies, so the client handles a pushed heatmap
     * exactly like a requested one and opens the screen if needed.
     */
    public static void sendHeatmap(class_3222 player, RegionalTpsService.Heatmap hm) {
        var buf = new class_2540(Unpooled.buffer());
        encodeHeatmap(buf, hm);
        NetworkManager.sendToPlayer(player, HEATMAP_S2C, buf);
    }

    // Клиентский запрос детальной информации о конкретном регионе
    public static void requestRegionDetail(String dim, int rx, int rz) {
        var buf = new class_2540(Unpooled.buffer());
        writeString(buf, dim);
        buf.method_10804(rx);
        buf.method_10804(rz);
        NetworkManager.sendToServer(REGION_DETAIL_C2S, buf);
    }

    // Клиентский запрос тепловой карты (на сервер)
    public static void requestHeatmap(String dim, int originRx, int originRz, int size) {
        var buf = new class_2540(Unpooled.buffer());
        writeString(buf, dim);
        buf.method_10804(originRx);
        buf.method_10804(originRz);
        buf.method_10804(size);
        NetworkManager.sendToServer(HEATMAP_REQ_C2S, buf);
    }

    /**
     * Writes a header (dimension, origin, size, tick via method_10791, global TPS as a double),
     * then size×size cells row by row. Each cell carries avgMs and avgMem narrowed to float, then
     * multiplier, player count and priority ordinal. All five arrays must be at least size×size.
     * For size 3, nine cells follow in r-then-c order, the order decodeHeatmap reads them.
     */
    private static void encodeHeatmap(class_2540 buf, RegionalTpsService.Heatmap hm) {
        writeString(buf, hm.dim);
        buf.method_10804(hm.originRx);
        buf.method_10804(hm.originRz);
        buf.method_10804(hm.size);
        buf.method_10791(hm.tick);
        buf.writeDouble(hm.globalTPS);
        // Отправляем весь квадрат размером size x size
        for (int r = 0; r < hm.size; r++) {
            for (int c = 0; c < hm.size; c++) {
                buf.writeFloat((float) hm.avgMs[r][c]);
                buf.writeFloat((float) hm.avgMem[r][c]);
                buf.method_10804(hm.multiplier[r][c]);
                buf.method_10804(hm.playerCount[r][c]);
                // Priority travels as an ordinal, so both sides must share the same order of
                // RegionPriority constants.
                int prioOrdinal = hm.priority[r][c].ordinal();
                buf.method_10804(prioOrdinal);
            }
        }
    }

    /**
     * Rebuilds the Heatmap by reading exactly what encodeHeatmap wrote. The ms and memory values
     * are floats widened back to double, so they keep only float precision.
     */
    private static RegionalTpsService.Heatmap decodeHeatmap(class_2540 buf) {
        String dim = readString(buf);
        int originRx = buf.method_10816();
        int originRz = buf.method_10816();
        int size = buf.method_10816();
        long tick = buf.method_10792();
        double globalTPS = buf.readDouble();
        // Читаем полный квадрат размером size x size
        double[][] avgMs = new double[size][size];
        double[][] avgMem = new double[size][size];
        int[][] mul = new int[size][size];
        int[][] players = new int[size][size];
        RegionPriority[][] priority = new RegionPriority[size][size];
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                avgMs[r][c] = buf.readFloat();
                avgMem[r][c] = buf.readFloat();
                mul[r][c] = buf.method_10816();
                players[r][c] = buf.method_10816();
                int prioOrdinal = buf.method_10816();
                RegionPriority[] values = RegionPriority.values();
                // An ordinal outside RegionPriority's range, such as -1 or any value from
                // values().length up, falls back to NORMAL instead of throwing.
                if (prioOrdinal < 0 || prioOrdinal >= values.length) prioOrdinal = RegionPriority.NORMAL.ordinal();
                priority[r][c] = values[prioOrdinal];
            }
        }
        return new RegionalTpsService.Heatmap(dim, originRx, originRz, size, avgMs, avgMem, mul, players, priority, tick, globalTPS);
    }

    /**
     * The field order here is the wire contract with decodeRegionDetail: scalars first, then the
     * three histories each prefixed by its length, then entity and mob counts, priority ordinal,
     * emergency flag and the good/bad tick counters.
     */
    private static void encodeRegionDetail(class_2540 buf, RegionalTpsService.RegionDetail d) {
        writeString(buf, d.dim);
        buf.method_10804(d.rx);
        buf.method_10804(d.rz);
        buf.writeFloat((float) d.avgMs);
        buf.writeFloat((float) d.avgMem);
        buf.method_10804(d.multiplier);
        buf.method_10804(d.targetMultiplier);
        buf.method_10804(d.lastActiveTicks);
        buf.method_10804(d.lastBeCount);
        buf.method_10804(d.lastSchedTickCount);
        buf.method_10804(d.lastRedstoneUpdates);
        buf.method_10791(d.tick);
        // Arrays
        buf.method_10804(d.msHistory.length);
        for (double v : d.msHistory) buf.writeFloat((float) v);
        buf.method_10804(d.memHistory.length);
        for (double v : d.memHistory) buf.writeFloat((float) v);
        buf.method_10804(d.playerHistory.length);
        for (int v : d.playerHistory) buf.method_10804(v);
        buf.method_10804(d.entityCount);
        buf.method_10804(d.mobCount);
        buf.method_10804(d.priority.ordinal());
        buf.writeBoolean(d.emergencyMode);
        buf.method_10804(d.consecutiveGoodTicks);
        buf.method_10804(d.consecutiveBadTicks);
    }

    private static RegionalTpsService.RegionDetail decodeRegionDetail(class_2540 buf) {
        String dim = readString(buf);
        int rx = buf.method_10816();
        int rz = buf.method_10816();
        // Floats on the wire become doubles here, matching the narrowing in encodeRegionDetail.
        double avgMs = buf.readFloat();
        double avgMem = buf.readFloat();
        int mul = buf.method_10816();
        int targetMul = buf.method_10816();
        int active = buf.method_10816();
        int be = buf.method_10816();
        int sched = buf.method_10816();
        int red = buf.method_10816();
        long tick = buf.method_10792();
        int nMs = buf.method_10816();
        double[] msHist = new double[nMs];
        for (int i = 0; i < nMs; i++) msHist[i] = buf.readFloat();
        int nMem = buf.method_10816();
        double[] memHist = new double[nMem];
        for (int i = 0; i < nMem; i++) memHist[i] = buf.readFloat();
        int nPlayers = buf.method_10816();
        int[] playerHist = new int[nPlayers];
        for (int i = 0; i < nPlayers; i++) playerHist[i] = buf.method_10816();
        int ent = buf.method_10816();
        int mob = buf.method_10816();
        int prioOrdinal = buf.method_10816();
        RegionPriority[] values = RegionPriority.values();
        // The same out-of-range fallback to NORMAL as in decodeHeatmap.
        if (prioOrdinal < 0 || prioOrdinal >= values.length) prioOrdinal = RegionPriority.NORMAL.ordinal();
        RegionPriority priority = values[prioOrdinal];
        boolean emergency = buf.readBoolean();
        int good = buf.method_10816();
        int bad = buf.method_10816();
        return new RegionalTpsService.RegionDetail(dim, rx, rz, avgMs, avgMem, mul, targetMul, active, be, sched, red,
                tick, msHist, memHist, playerHist, ent, mob, priority, emergency, good, bad);
    }

    /**
     * The prefix is the UTF-8 byte count, not the char count; for example "minecraft:overworld"
     * writes 19 and then 19 bytes.
     */
    private static void writeString(class_2540 buf, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        buf.method_10804(b.length);
        buf.writeBytes(b);
    }

    private static String readString(class_2540 buf) {
        int len = buf.method_10816();
        // A negative length, or one longer than what remains, throws before allocating, so a bad
        // prefix cannot make it read past the payload.
        if (len < 0 || len > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("String length " + len + " exceeds readable bytes " + buf.readableBytes());
        }
        byte[] b = new byte[len];
        buf.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Builds a class_5321 key under class_7924.field_41223 from the dimension string and asks
     * field_13995 for the matching level. Any exception while building the id or looking it up
     * becomes null, which both receivers treat as "send no reply".
     */
    private static class_3218 getServerLevelByDim(class_3222 sp, String dim) {
        try {
            class_2960 rl = new class_2960(dim);
            class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, rl);
            return sp.field_13995.method_3847(key);
        } catch (Exception e) {
            return null;
        }
    }
}
