// Stand-in for Architectury's NetworkManager: delivers packets in-process. The bytes are copied into
// a fresh buffer on the way; a C2S packet reaches its receiver with the server player, an S2C packet
// with the client's player.
package dev.architectury.networking;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;

public final class NetworkManager {
    private NetworkManager() {}

    public enum Side { S2C, C2S }

    public interface PacketContext {
        class_1657 getPlayer();
    }

    @FunctionalInterface
    public interface NetworkReceiver {
        void receive(class_2540 buf, PacketContext context);
    }

    private static final Map<class_2960, NetworkReceiver> C2S = new ConcurrentHashMap<>();
    private static final Map<class_2960, NetworkReceiver> S2C = new ConcurrentHashMap<>();

    public static void registerReceiver(Side side, class_2960 id, NetworkReceiver receiver) {
        (side == Side.C2S ? C2S : S2C).put(id, receiver);
    }

    public static void sendToServer(class_2960 id, class_2540 buf) {
        class_3222 player = class_310.method_1551().server.method_3760().method_14571().get(0);
        deliver(C2S, id, buf, player);
    }

    public static void sendToPlayer(class_3222 player, class_2960 id, class_2540 buf) {
        deliver(S2C, id, buf, class_310.method_1551().field_1724);
    }

    private static void deliver(Map<class_2960, NetworkReceiver> receivers, class_2960 id, class_2540 buf, class_1657 player) {
        NetworkReceiver receiver = receivers.get(id);
        if (receiver == null) throw new IllegalStateException("No receiver for " + id);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        receiver.receive(new class_2540(Unpooled.wrappedBuffer(bytes)), () -> player);
    }
}
