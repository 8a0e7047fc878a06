// Stand-in for Minecraft's PlayerList (intermediary class_3324).
package net.minecraft;

import java.util.List;
import java.util.UUID;

/**
 * The view distance is fixed here, while the game's player list can change it.
 */
public class class_3324 {
    private final List<class_3222> players;
    private final int viewDistance;

    public class_3324(List<class_3222> players, int viewDistance) {
        this.players = players;
        this.viewDistance = viewDistance;
    }

    public List<class_3222> method_14571() { return players; }

    public class_3222 method_14602(UUID id) {
        for (class_3222 p : players) if (p.method_5667().equals(id)) return p;
        return null;
    }

    public int method_14568() { return viewDistance; }
}
